/*
 * Mutable holder for one user input request: the request message as JSON text, the current element
 * id, the current fragment class as a name string, and a map of string data.
 */
package nl.zalleren.activitycoach.androidlib;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableUserInputRequestState {
	private String requestMessageJson;
    private String currentElementId;
    private String currentFragmentClass;
    /**
     * Starts as an empty insertion-ordered map; getData returns this live map, so callers' changes
     * alter this object, and setData replaces it, null included.
     */
    private Map<String, String> data = new LinkedHashMap<>();

    public String getRequestMessageJson() {
        return requestMessageJson;
    }

    public void setRequestMessageJson(String requestMessageJson) {
        this.requestMessageJson = requestMessageJson;
    }

    public String getCurrentElementId() {
        return currentElementId;
    }

    public void setCurrentElementId(String currentElementId) {
        this.currentElementId = currentElementId;
    }

    public String getCurrentFragmentClass() {
        return currentFragmentClass;
    }

    public void setCurrentFragmentClass(String currentFragmentClass) {
        this.currentFragmentClass = currentFragmentClass;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
