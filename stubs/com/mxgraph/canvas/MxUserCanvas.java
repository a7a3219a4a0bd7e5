/*
 * Stand-in for com.mxgraph.canvas.MxUserCanvas, the platform's licence check that ships outside
 * this source (it is not part of jgraphx). The check stays in force: checkUserInfo refuses for every
 * type, and the message holder g holds no text.
 */
package com.mxgraph.canvas;

/**
 * The licence check. No key, setting or date passes it.
 */
public class MxUserCanvas {

    /** the messages of the check; it holds no text */
    public static final Messages g = new Messages();

    private MxUserCanvas() {
    }

    /**
     * Checks the licence for a kind of use.
     *
     * @param type the kind of use (may be empty)
     * @return the refusal message; never empty, for every type
     */
    public static String checkUserInfo(String type) {
        return "licence check refused" + (type == null || type.isEmpty() ? "" : ": " + type);
    }

    /**
     * The holder of the check's messages: it holds none.
     */
    public static final class Messages {

        private Messages() {
        }

        /** always null: there is no text for any key */
        public String getString(String key) {
            return null;
        }
    }
}
