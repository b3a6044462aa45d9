/*
 * Collects key/value pairs in a HashMap through chained addParams calls, where the first value
 * stored for a key is kept.
 */
package com.bratator.utils.FireBase;

import java.util.HashMap;

public class BuilderParams {

    /**
     * Returns a new builder on each call, not a shared one.
     */
    public static BuilderParams getInstance() {
        return new BuilderParams();
    }

    private final HashMap<String, Object> listParams;

    public BuilderParams() {
        listParams = new HashMap<>();
    }

    /**
     * A duplicate key is ignored: addParams("a", 1).addParams("a", 2) leaves "a" mapped to 1.
     */
    public BuilderParams addParams(String id, Object value) {
        if (!listParams.containsKey(id)) {
            listParams.put(id, value);
        }
        return this;
    }

    public HashMap<String, Object> getListParams() {
        return listParams;
    }
}
