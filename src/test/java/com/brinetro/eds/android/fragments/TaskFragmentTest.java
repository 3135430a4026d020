package com.brinetro.eds.android.fragments;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskFragmentTest
{
	/**
	 * Records each callback in call order, so a test can check the lifecycle sequence one host
	 * instance saw; result keeps the value passed to onCompleted.
	 */
	public static class Host extends FragmentActivity implements TaskFragment.CallbacksProvider
	{
		final List<String> events = new ArrayList<>();
		TaskFragment.Result result;

		@Override
		public TaskFragment.TaskCallbacks getCallbacks(String tag)
		{
			return new TaskFragment.TaskCallbacks()
			{
				public void onPrepare(Bundle args) { events.add("prepare"); }
				public void onResumeUI(Bundle args) { events.add("resume"); }
				public void onSuspendUI(Bundle args) { events.add("suspend"); }
				public void onCompleted(Bundle args, TaskFragment.Result r) { result = r; events.add("completed"); }
				public void onUpdateUI(Object state) { }
			};
		}
	}

	/**
	 * The worker blocks on the latch until the test releases it. Both fields are static because
	 * the test sets them before the fragment exists.
	 */
	public static class Task extends TaskFragment
	{
		static CountDownLatch gate;
		static Exception error;

		@Override
		protected void doWork(TaskState state) throws Exception
		{
			gate.await();
			if(error != null)
				throw error;
			state.setResult("done");
		}
	}

	private ActivityController<Host> start(Exception error)
	{
		// Reset before the fragment is added, since doWork reads both fields once the task runs.
		Task.gate = new CountDownLatch(1);
		Task.error = error;
		ActivityController<Host> c = Robolectric.buildActivity(Host.class).setup();
		c.get().getSupportFragmentManager().beginTransaction().add(new Task(), "task").commit();
		// Runs the pending commit, so the task has started when this returns.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/**
	 * Polls for at most 500 × 10 ms = 5 s. Each round idles the main looper so posted callbacks
	 * get delivered. It stops early once a result arrives or the host is finishing.
	 */
	private static void waitForWorker(Host host) throws InterruptedException
	{
		for(int i = 0; i < 500 && host.result == null && !host.isFinishing(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void resultReachesTheRecreatedActivity() throws Throwable
	{
		ActivityController<Host> c = start(null);
		Host first = c.get();
		// Recreated while the worker is still blocked, so the result has to reach the second host
		// and not the first.
		c.recreate();
		Host second = c.get();
		Task.gate.countDown();
		waitForWorker(second);
		assertEquals(List.of("prepare", "resume", "suspend"), first.events);
		assertEquals(List.of("resume", "suspend", "completed"), second.events);
		assertEquals("done", second.result.getResult());
		// After completing, the fragment has removed itself.
		assertNull(second.getSupportFragmentManager().findFragmentByTag("task"));
	}

	@Test
	public void errorIsRethrownAndWaitsForResume() throws Throwable
	{
		IOException err = new IOException("broken");
		ActivityController<Host> c = start(err);
		// Paused before the worker fails; the error must be held back until resume.
		c.pause();
		Task.gate.countDown();
		// Gives the worker time to throw while the host is paused.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(c.get().result);
		c.resume();
		waitForWorker(c.get());
		assertSame(err, c.get().result.getError());
		try
		{
			c.get().result.getResult();
			fail();
		}
		catch(IOException e)
		{
			assertSame(err, e);
		}
	}

	@Test(expected = CancellationException.class)
	public void cancelledTaskThrowsCancellation() throws Throwable
	{
		ActivityController<Host> c = start(null);
		((TaskFragment)c.get().getSupportFragmentManager().findFragmentByTag("task")).cancel();
		waitForWorker(c.get());
		assertTrue(c.get().result.isCancelled());
		c.get().result.getResult();
	}
}
