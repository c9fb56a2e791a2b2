package font;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Names the font loader's threads and sets their priority. The priority is a Linux thread
 * priority (10 is Process.THREAD_PRIORITY_BACKGROUND), so it is applied with
 * Process.setThreadPriority on the new thread itself, not with Thread.setPriority.
 */
public final class FontThreadFactory implements ThreadFactory {
    public String threadName;
    public int priority;

    @Override
    public Thread newThread(Runnable runnable) {
        int threadPriority = priority;
        return new Thread(() -> {
            Process.setThreadPriority(threadPriority);
            runnable.run();
        }, threadName);
    }
}
