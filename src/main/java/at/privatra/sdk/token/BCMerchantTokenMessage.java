/*
 * Holds one merchant token update as five values. The constructor sets them once, the getters read
 * them back, and nothing is checked.
 */
package at.privatra.sdk.token;

/**
 * Update of a merchant token, pushed by the server.
 */
public class BCMerchantTokenMessage {

    private final long id;
    private final String cardId;
    private final String headerMessage;
    private final String footerMessage;
    private final BCMerchantTokenState state;

    /**
     * Stores the arguments as given. None is validated, so the card id, messages and state may be
     * null.
     */
    public BCMerchantTokenMessage(long id, String cardId, String headerMessage, String footerMessage, BCMerchantTokenState state) {
        this.id = id;
        this.cardId = cardId;
        this.headerMessage = headerMessage;
        this.footerMessage = footerMessage;
        this.state = state;
    }

    public long getId() {
        return id;
    }

    public String getCardId() {
        return cardId;
    }

    public String getHeaderMessage() {
        return headerMessage;
    }

    public String getFooterMessage() {
        return footerMessage;
    }

    public BCMerchantTokenState getState() {
        return state;
    }
}
