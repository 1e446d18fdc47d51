// Stand-in for Forge's cpw.mods.fml.common.ProgressManager: the open loading bars, outermost first,
// that the splash screen draws while FML loads (the host cannot be had here).
package cpw.mods.fml.common;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProgressManager {
    private static final List<ProgressBar> bars = new CopyOnWriteArrayList<ProgressBar>();

    public static ProgressBar push(String title, int steps) {
        ProgressBar bar = new ProgressBar(title, steps);
        bars.add(bar);
        return bar;
    }

    /**
     * Removes unfinished bars too, where Forge throws IllegalStateException.
     */
    public static void pop(ProgressBar bar) {
        bars.remove(bar);
    }

    public static Iterator<ProgressBar> barIterator() {
        return bars.iterator();
    }

    public static class ProgressBar {
        private final String title;
        private final int steps;
        private volatile int step;
        private volatile String message = "";

        ProgressBar(String title, int steps) {
            this.title = title;
            this.steps = steps;
        }

        /**
         * Counts past the bar's steps without error, where Forge throws IllegalStateException.
         */
        public void step(String message) {
            step++;
            this.message = message;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public int getStep() {
            return step;
        }

        public int getSteps() {
            return steps;
        }
    }
}
