package ru.tellevan.android.mttphone.json.voice2email;

import java.util.List;

/**
 * Result of voicemail items deletion. Contains failed identifiers of voicemail
 * items.
 */
public class Voice2EmailDeleteItemsResponse {

    private final List<String> failedIds;

    Voice2EmailDeleteItemsResponse(final List<String> failedIds) {
        this.failedIds = failedIds;
    }

    /**
     * Returns identifiers of failed items.
     * 
     * @return failedIds
     */
    public List<String> getFailedIds() {
        return failedIds;
    }
}
