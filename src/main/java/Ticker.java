// The Ticker class is the clock thread of the table's canvas: it calls tick
// and sleeps for the delay that tick gives, until tick sets stopped.
//
public class Ticker extends Thread {
    public volatile boolean stopped = false;

    private PoolTable.BoardCanvas canvas;

    public Ticker(PoolTable.BoardCanvas canvas, ThreadGroup group) {
        // The Runnable is null, so the overriding run below is the one that executes.
        super(group, (Runnable) null);
        this.canvas = canvas;
        // The thread starts inside the constructor, after canvas is assigned.
        start();
    }

    public void run() {
        // A one-element array lets tick hand back the next sleep time.
        long[] delay = new long[1];
        while (!stopped) {
            canvas.tick(this, delay);
            try {
                Thread.sleep(delay[0]);
            } catch (InterruptedException e) {
            }
        }
    }
}
