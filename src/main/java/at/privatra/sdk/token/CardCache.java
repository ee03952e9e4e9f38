/*
 * Keeps an in-memory map of card tokens, keyed by reference and kept in insertion order. The map
 * is loaded lazily from BCTokenCardStorage with the unlock key and written back in full after
 * every change. Every operation first calls checkUnlocked, so unlock must be called before any
 * access. Each operation then calls ensureLoaded, which reads storage only once until lock clears
 * both the key and the map. Mutators change the cached CardTokenDto objects in place and persist
 * all values through storage.setCards. For an unknown reference, mutators do nothing and readers
 * return null or empty values.
 */
package at.privatra.sdk.token;

import android.text.TextUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

final class CardCache {
    /**
     * Source and sink of the whole card list; every read and write passes the current key along.
     */
    private BCTokenCardStorage storage;
    /**
     * Null means locked, which makes checkUnlocked throw; unlock sets it and lock clears it
     * through reset.
     */
    private byte[] key;
    /**
     * Null until the first access after unlock. Iteration order is load order followed by later
     * inserts, and that order is what gets written back to storage.
     */
    private LinkedHashMap<String, CardTokenDto> cards;

    /**
     * Create a new cache instance.
     *
     * @param storage instance of the storage class
     */
    protected CardCache(BCTokenCardStorage storage) {
        this.storage = storage;
        // Starts locked with nothing loaded, so unlock must come before any other call.
        reset();
    }

    private void reset() {
        key = null;
        cards = null;
    }

    /**
     * Make sure cards are retrieved from storage.
     */
    private void ensureLoaded() {
        if (cards == null) {
            // Every caller runs checkUnlocked first, so key is non-null here. If storage holds a
            // reference twice, the later card replaces the earlier one but keeps the earlier
            // position in the map.
            LinkedList<CardTokenDto> cardsList = storage.getCards(key);
            cards = new LinkedHashMap<>();
            for (CardTokenDto cardTokenDto : cardsList) {
                cards.put(cardTokenDto.getReference(), cardTokenDto);
            }
        }
    }

    /**
     * Store a card token.
     *
     * @param cardTokenDto to store.
     * @throws BCTokenException error occurred
     */
    protected final void storeCard(CardTokenDto cardTokenDto) throws BCTokenException {
        checkUnlocked();
        ensureLoaded();
        // An existing card object is updated through copyFrom rather than replaced, so it keeps
        // its identity and place; a new reference is appended at the end.
        if (cards.containsKey(cardTokenDto.getReference())) {
            cards.get(cardTokenDto.getReference()).copyFrom(cardTokenDto);
        } else {
            cards.put(cardTokenDto.getReference(), cardTokenDto);
        }
        // The whole map is persisted, not just the changed card, as a new list built from the
        // current values.
        storage.setCards(key, new LinkedList<>(cards.values()));
    }

    /**
     * Clear used tokens of the card by setting them to an empty list.
     *
     * @param tokenId tokenId of the card of which the used tokens should be cleared.
     */
    protected final void clearUsedTokens(String tokenId) throws BCTokenException {
        checkUnlocked();
        ensureLoaded();
        if (cards.containsKey(tokenId)) {
            // Sets a fresh empty list rather than null, so getUsedTokens later returns it
            // directly; an unknown tokenId writes nothing.
            cards.get(tokenId).setUsedTokens(new LinkedList<TimestampedToken>());
            storage.setCards(key, new LinkedList<>(cards.values()));
            BCLog.d("BCTokenCardManager", "Cleared used tokens for " + tokenId + " in shared preferences");
        }
    }

    /**
     * Add a used token to the card token.
     *
     * @param tokenId        reference of the card.
     * @param timestampToken timestamp of the used token.
     * @throws BCTokenException error occurred
     */
    protected final void addUsedToken(String tokenId, TimestampedToken timestampToken) throws BCTokenException {
        checkUnlocked();
        ensureLoaded();
        if (cards.containsKey(tokenId)) {
            LinkedList<TimestampedToken> usedTokens = cards.get(tokenId).getUsedTokens();
            // A card without used tokens gets a new list, and the setter below attaches it. An
            // existing list is extended in place and set again.
            if (usedTokens == null) {
                usedTokens = new LinkedList<>();
            }
            usedTokens.add(timestampToken);
            cards.get(tokenId).setUsedTokens(usedTokens);
            storage.setCards(key, new LinkedList<>(cards.values()));
            BCLog.d("BCTokenCardManager", "Stored used tokens for " + tokenId + " in shared preferences "
                    + TextUtils.join(", ", usedTokens));
        }
    }

    /**
     * Save the portal URL for the card token.
     *
     * @param tokenId   reference of the card.
     * @param portalUrl portalUrl of the card.
     * @throws BCTokenException error occurred
     */
    protected final void setPortalUrl(String tokenId, String portalUrl) throws BCTokenException {
        checkUnlocked();
        ensureLoaded();
        if (cards.containsKey(tokenId)) {
            cards.get(tokenId).setPortalUrl(portalUrl);
            storage.setCards(key, new LinkedList<>(cards.values()));
            BCLog.d("BCTokenCardManager", "Stored portalUrl for " + tokenId + " in shared preferences " + portalUrl);
        }
    }

    /**
     * Store the barcodes for the card token.
     *
     * @param tokenId  tokenId of the card.
     * @param barcodes to store for the card.
     * @throws BCTokenException error occurred
     */
    protected final void setBarcodes(String tokenId, LinkedList<BarcodeToken> barcodes) throws BCTokenException {
        checkUnlocked();
        ensureLoaded();
        if (cards.containsKey(tokenId)) {
            cards.get(tokenId).setOfflineBarcodes(barcodes);
            storage.setCards(key, new LinkedList<>(cards.values()));
            BCLog.d("BCTokenCardManager", "Stored barcodes for " + tokenId + " in shared preferences "
                    + TextUtils.join(", ", barcodes));
        }
    }

    /**
     * Replace the stored cards with the given list. Deleted cards are skipped, cards that are
     * already stored are updated in place.
     *
     * @param tokens A list of card tokens.
     * @throws BCTokenException error occurred
     */
    protected final void replaceCards(LinkedList<CardTokenDto> tokens) throws BCTokenException {
        checkUnlocked();
        ensureLoaded();
        final LinkedHashMap<String, CardTokenDto> newCards = new LinkedHashMap<>();
        for (CardTokenDto newCard : tokens) {
            // valueOf throws for a state that names no BCCardState constant. That aborts the whole
            // replacement before the map or storage change.
            if (BCCardState.valueOf(newCard.getState()) != BCCardState.DELETED) {
                // Matches are looked up in the old map, so surviving cards keep their object and
                // any fields that copyFrom leaves alone.
                if (cards.containsKey(newCard.getReference())) {
                    CardTokenDto oldCard = cards.get(newCard.getReference());
                    oldCard.copyFrom(newCard);
                    newCards.put(oldCard.getReference(), oldCard);
                } else {
                    newCards.put(newCard.getReference(), newCard);
                }
            }
        }
        // Cards missing from tokens or marked DELETED are dropped, and the order now follows
        // tokens. Example: old {A, B} and tokens [B, C(DELETED), D] give {B (old object, updated),
        // D}.
        cards = newCards;
        storage.setCards(key, new LinkedList<>(cards.values()));
    }

    /**
     * Get a single card by cardId.
     *
     * @param cardId Id of the card
     * @return the card with the specified Id
     * @throws BCTokenException error occurred
     */
    protected final BCCard getCard(String cardId) throws BCTokenException {
        checkUnlocked();
        ensureLoaded();
        // Returns null for an unknown cardId instead of throwing.
        CardTokenDto entry = cards.get(cardId);
        if (entry != null) {
            return entry.toBCCard();
        } else {
            return null;
        }
    }

    /**
     * Get all cards.
     *
     * @return List of all currently stored cards.
     * @throws BCTokenException if the SDK is locked
     */
    protected final LinkedList getAllCards() throws BCTokenException {
        checkUnlocked();
        ensureLoaded();
        LinkedList<BCCard> cardList = new LinkedList<>();
        for (Map.Entry<String, CardTokenDto> entry : cards.entrySet()) {
            // push inserts at the head, so the result is in reverse map order: cards stored as A,
            // B, C come back as C, B, A.
            cardList.push(cards.get(entry.getKey()).toBCCard());
        }
        return cardList;
    }

    /**
     * Get the server's id for a card.
     *
     * @param tokenId reference of the card
     * @return server id of the card with the specified reference, null if unknown
     * @throws BCTokenException error occurred
     */
    protected final String getServerCardId(String tokenId) throws BCTokenException {
        checkUnlocked();
        ensureLoaded();
        CardTokenDto entry = cards.get(tokenId);
        if (entry != null) {
            return entry.getId();
        } else {
            return null;
        }
    }

    /**
     * Get barcodes for card.
     *
     * @param tokenId tokenId of the card
     * @return Barcodes for the card with the specified Id
     * @throws BCTokenException error occurred
     */
    protected final String getBarcodes(String tokenId) throws BCTokenException {
        checkUnlocked();
        ensureLoaded();
        // Joins barcode strings with "," and no spaces, so barcodes "x" and "y" give "x,y". An
        // unknown card or a null list gives "" rather than null.
        StringBuilder joined = new StringBuilder();
        if (cards.containsKey(tokenId)) {
            LinkedList<BarcodeToken> barcodes = cards.get(tokenId).getOfflineBarcodes();
            if (barcodes != null) {
                boolean first = true;
                for (BarcodeToken barcode : barcodes) {
                    if (!first) {
                        joined.append(",");
                    } else {
                        first = false;
                    }
                    joined.append(barcode.getBarcode());
                }
            }
        }
        return joined.toString();
    }

    /**
     * Get used tokens for card.
     *
     * @param tokenId tokenId of the card
     * @return List of used tokens for the card with the specified Id
     * @throws BCTokenException error occurred
     */
    protected final LinkedList<TimestampedToken> getUsedTokens(String tokenId) throws BCTokenException {
        checkUnlocked();
        ensureLoaded();
        if (cards.containsKey(tokenId)) {
            LinkedList<TimestampedToken> usedTokens = cards.get(tokenId).getUsedTokens();
            if (usedTokens != null) {
                // Returns the cached list itself, so a caller's changes alter the cache and are
                // written out with the next persisted change.
                return usedTokens;
            }
        }
        return new LinkedList<>();
    }

    /**
     * Throw Exception if key is null
     *
     * @throws BCTokenSDKLockedException if SDK is not unlocked
     */
    protected final void checkUnlocked() throws BCTokenException {
        // Key is null after construction and after lock, so every cache operation is refused until
        // unlock.
        if (key == null) {
            throw new BCTokenSDKLockedException();
        }
    }

    /**
     * Remove and return the next stored barcode of the card.
     *
     * @param tokenId tokenId of the card of which the barcode should be popped.
     * @return barcode to show to the user
     * @throws BCTokenException error occurred
     */
    protected final String popBarcode(String tokenId) throws BCTokenException {
        checkUnlocked();
        ensureLoaded();
        if (cards.containsKey(tokenId)) {
            LinkedList<BarcodeToken> barcodes = cards.get(tokenId).getOfflineBarcodes();
            if (barcodes != null && barcodes.size() > 0) {
                // Takes the head of the list, handing barcodes out in stored order. setBarcodes
                // then repeats the checks and persists the shortened list.
                BarcodeToken barcode = barcodes.pop();
                BCLog.d("BCTokenCardManager", "Pop barcode for " + tokenId + ": " + barcode.toJson());
                setBarcodes(tokenId, barcodes);
                return barcode.getBarcode();
            }
        }
        // Reached for an unknown card and for a null or empty barcode list alike.
        BCLog.d("BCTokenCardManager", "Pop barcode for " + tokenId + ": " + null);
        return null;
    }

    /**
     * Delete card from shared preferences by key.
     *
     * @param tokenId tokenId of the card to be deleted.
     * @throws BCTokenException error occurred
     */
    protected final void removeCard(String tokenId) throws BCTokenException {
        checkUnlocked();
        ensureLoaded();
        // Storage is written only when a card was actually removed.
        CardTokenDto removed = cards.remove(tokenId);
        if (removed != null) {
            storage.setCards(key, new LinkedList<>(cards.values()));
        }
    }

    /**
     * Remove all expired barcodes from storage for the card.
     *
     * @param tokenId tokenId of the card of which the barcodes should be validated.
     * @throws BCTokenException error occurred
     */
    protected final void validateBarcodes(String tokenId) throws BCTokenException {
        checkUnlocked();
        ensureLoaded();
        BCLog.d("BCTokenCardManager", "Validate barcodes for " + tokenId);
        if (cards.containsKey(tokenId)) {
            LinkedList<BarcodeToken> barcodes = cards.get(tokenId).getOfflineBarcodes();
            if (barcodes != null && barcodes.size() > 0) {
                // now is taken once, so every barcode is compared with the same instant.
                Date now = new Date();
                LinkedList<BarcodeToken> validBarcodes = new LinkedList<>();
                for (BarcodeToken barcode : barcodes) {
                    // Drops barcodes with no validUntil and those not strictly after now. With now
                    // at 12:00, 11:59 and 12:00 are dropped and 12:01 is kept.
                    if (barcode.getValidUntil() != null && barcode.getValidUntil().after(now)) {
                        validBarcodes.addLast(barcode);
                    }
                }
                // The filtered list is persisted through setBarcodes even when no barcode was
                // removed.
                setBarcodes(tokenId, validBarcodes);
            }
        }
    }

    /**
     * An already loaded map is kept, so calling unlock again with another key does not reload.
     * Only lock followed by unlock reads storage again.
     */
    protected final void unlock(byte[] key) {
        this.key = key;
    }

    /**
     * Reset the cache.
     */
    protected final void lock() {
        // Clears key and map, so every method throws until unlock, and the next access reloads
        // from storage.
        reset();
    }
}
