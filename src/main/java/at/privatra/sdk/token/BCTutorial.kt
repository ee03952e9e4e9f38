package at.privatra.sdk.token

/**
 * The tutorial shown to new users: its pages in order.
 */
class BCTutorial(val pages: List<BCTutorialPage>?)

/**
 * One tutorial page.
 */
class BCTutorialPage(val title: String?, val text: String?, val imageUrl: String?)
