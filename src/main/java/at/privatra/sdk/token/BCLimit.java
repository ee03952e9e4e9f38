/*
 * Immutable card spending limit: amount and used are nullable integers, and currency and period
 * are free text. All four are stored as given, with no check that used stays within amount.
 */
package at.privatra.sdk.token;

/**
 * Spending limit of a card.
 */
public class BCLimit {

    private final Integer amount;
    private final Integer used;
    private final String currency;
    private final String period;

    public BCLimit(Integer amount, Integer used, String currency, String period) {
        this.amount = amount;
        this.used = used;
        this.currency = currency;
        this.period = period;
    }

    public Integer getAmount() {
        return amount;
    }

    public Integer getUsed() {
        return used;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPeriod() {
        return period;
    }
}
