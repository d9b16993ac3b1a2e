/*
 * Tests BackgroundTask through a Recorder subclass. A task runs only once: a second execute throws
 * while the task is still running and also after it has finished, and onPostExecute runs on the
 * main looper's thread. Tasks started with executeSerially run in the order they were started,
 * even when the first one is slower.
 */
package app.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Looper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
  /**
   * Logs its name when the background work ends and returns its name followed by the first
   * parameter. It keeps the result and the thread that onPostExecute ran on.
   */
  static class Recorder extends BackgroundTask {
    final List<String> log;
    final String name;
    final long sleepMs;
    Object result;
    Thread postThread;

    Recorder(List<String> log, String name, long sleepMs) {
      this.log = log;
      this.name = name;
      this.sleepMs = sleepMs;
    }

    @Override
    public Object doInBackground(Object... params) {
      try {
        Thread.sleep(sleepMs);
      } catch (InterruptedException e) {
        // Restores the interrupt flag that catching the exception clears.
        Thread.currentThread().interrupt();
      }
      log.add(name);
      return name + params[0];
    }

    @Override
    public void onPostExecute(Object result) {
      this.result = result;
      postThread = Thread.currentThread();
    }
  }

  /**
   * The Robolectric main looper runs posted work only when it is idled, so each round drains it
   * and then sleeps 10 ms. After 500 rounds, about 5 seconds, it returns without failing, and the
   * assertions that follow report the problem.
   */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
  }

  @Test
  public void runsOnceAndPostsResultOnMainThread() throws Exception {
    Recorder task = new Recorder(new CopyOnWriteArrayList<>(), "a", 0);
    task.execute("x");
    // This second call comes right after the first, while the first run may not have finished yet.
    assertThrows(IllegalStateException.class, () -> task.execute("y"));
    await(() -> task.result != null);
    assertEquals("ax", task.result);
    assertSame(Looper.getMainLooper().getThread(), task.postThread);
    assertThrows(IllegalStateException.class, () -> task.execute("z"));
  }

  @Test
  public void serialTasksQueueInOrder() throws Exception {
    List<String> log = new CopyOnWriteArrayList<>();
    Recorder slow = new Recorder(log, "slow", 200);
    Recorder fast = new Recorder(log, "fast", 0);
    slow.executeSerially(1);
    fast.executeSerially(2);
    await(() -> slow.result != null && fast.result != null);
    // The slow task sleeps 200 ms yet is logged first, which shows that the fast task waited for
    // it.
    assertEquals(List.of("slow", "fast"), log);
    assertEquals("fast2", fast.result);
  }
}
