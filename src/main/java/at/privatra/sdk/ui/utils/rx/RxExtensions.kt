/*
 * Subscribe helpers that choose the delivery thread and always attach an error handler.
 */
package at.privatra.sdk.ui.utils.rx

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

/**
 * Delivers every item on the main thread. An error is logged and ends only this subscription.
 */
fun <T : Any> Observable<T>.subscribeMain(onNext: (T) -> Unit): Disposable =
    observeOnAndSubscribe(AndroidSchedulers.mainThread(), onNext)

/**
 * Delivers every item on an IO thread, off the main thread. An error is logged and ends only this subscription.
 */
fun <T : Any> Observable<T>.subscribeIO(onNext: (T) -> Unit): Disposable =
    observeOnAndSubscribe(Schedulers.io(), onNext)

/**
 * Without the error lambda, RxJava would send an error to its global handler, which crashes the
 * app by default. Here the error is only logged through Timber, and the terminated stream delivers
 * nothing more.
 */
private fun <T : Any> Observable<T>.observeOnAndSubscribe(scheduler: Scheduler, onNext: (T) -> Unit): Disposable =
    observeOn(scheduler).subscribe({ onNext(it) }, { Timber.e(it) })
