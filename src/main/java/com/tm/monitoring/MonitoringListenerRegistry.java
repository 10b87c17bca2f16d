package com.tm.monitoring;

import com.tm.bgtraffic.BackgroundSpeedListener;
import com.tm.limits.LimitListener;
import com.tm.monitoring.feedback.TMFeedbackTicketStateListener;
import com.tm.roaming.RoamingStateChangeListener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One listener list per kind, each paired with its own lock object.
 */
public final class MonitoringListenerRegistry {

	private final Object counterChangeLock;

	/**
	 * The lists are static, so every instance shares them. The static block creates them once, and
	 * the shown code never sets them to null.
	 */
	private static final ArrayList<TMCounterChangeListener> counterChangeListeners;

	private final Object roamingLock;

	private static final ArrayList<RoamingStateChangeListener> roamingListeners;

	private final Object limitLock;

	private static final ArrayList<LimitListener> limitListeners;

	private final Object backgroundLock;

	private static final ArrayList<BackgroundSpeedListener> backgroundListeners;

	private final Object updateLock;

	private static final ArrayList<TMUpdateListener> updateListeners;

	private final Object feedbackLock;

	private static final ArrayList<TMFeedbackTicketStateListener> feedbackListeners;

	static
	{
		counterChangeListeners = new ArrayList<>();
		roamingListeners = new ArrayList<>();
		limitListeners = new ArrayList<>();
		backgroundListeners = new ArrayList<>();
		updateListeners = new ArrayList<>();
		feedbackListeners = new ArrayList<>();
	}

	/**
	 * Create a new monitoring listener registry
	 */
	public MonitoringListenerRegistry()
	{
		// Each notify method locks only the lock of its own list, so different kinds do not block
		// each other.
		counterChangeLock = new Object();
		roamingLock = new Object();
		limitLock = new Object();
		backgroundLock = new Object();
		updateLock = new Object();
		feedbackLock = new Object();
	}

	/**
	 * @return the counterChangeListeners
	 */
	public static ArrayList<TMCounterChangeListener> getCounterChangeListeners() {
		// Returns the shared list itself. Callers that change it do so without holding
		// counterChangeLock.
		return MonitoringListenerRegistry.counterChangeListeners;
	}

	/**
	 * notify listeners
	 */
	public final void notifyUpdateListeners()
	{
		// The list is walked while updateLock is held, so anything else that locks updateLock
		// waits until the loop ends.
		synchronized (updateLock)
		{
			// If there are any listeners...
			if (updateListeners != null && !updateListeners.isEmpty())
			{
				// go through
				for (@SuppressWarnings("unused")
				TMUpdateListener currentListener : updateListeners)
				{
					// TODO ...update information
				}
			}
		}
	}

	/**
	 * Notify listeners. On Refresh
	 */
	public final void notifyUpdateListenersOnRefresh()
	{
		synchronized (updateLock)
		{
			// If there are any listeners...
			if (updateListeners != null && !updateListeners.isEmpty())
			{
				// go through
				for (@SuppressWarnings("unused")
				TMUpdateListener currentListener : updateListeners)
				{
					// TODO ...update information
				}
			}
		}
	}

	/**
	 * Notify listeners
	 */
	public final void notifyBackgroundListeners()
	{
		synchronized (backgroundLock)
		{
			// If there are any listeners...
			if (backgroundListeners != null && !backgroundListeners.isEmpty())
			{
				// go through
				for (@SuppressWarnings("unused")
				BackgroundSpeedListener currentListener : backgroundListeners)
				{
					// TODO ...update information
				}
			}
		}
	}

	/**
	 * Notify listeners. On Refresh
	 */
	public final void notifyBackgroundListenersOnRefresh()
	{
		synchronized (backgroundLock)
		{
			// If there are any listeners...
			if (backgroundListeners != null && !backgroundListeners.isEmpty())
			{
				// go through
				for (@SuppressWarnings("unused")
				BackgroundSpeedListener currentListener : backgroundListeners)
				{
					// TODO ...update information
				}
			}
		}
	}

	/**
	 * Notify listeners
	 */
	public final void notifyCounterListeners()
	{
		synchronized (counterChangeLock)
		{
			// If there are any listeners...
			if (counterChangeListeners != null && !counterChangeListeners.isEmpty())
			{
				// go through
				for (@SuppressWarnings("unused")
				TMCounterChangeListener currentListener : counterChangeListeners)
				{
					// TODO Update information
				}
			}
		}
	}

	/**
	 * Notify listeners. On Refresh
	 */
	public final void notifyCounterListenersOnRefresh()
	{
		synchronized (counterChangeLock)
		{
			// If there are any listeners...
			if (counterChangeListeners != null && !counterChangeListeners.isEmpty())
			{
				// go through
				for (@SuppressWarnings("unused")
				TMCounterChangeListener currentListener : counterChangeListeners)
				{
					// TODO Update information
				}
			}
		}
	}

	/**
	 * Notify listeners. On reset.
	 *
	 */
	public final void notifyCounterListenersOnReset()
	{
		synchronized (counterChangeLock)
		{
			// If there are any listeners...
			if (counterChangeListeners != null && !counterChangeListeners.isEmpty())
			{
				// go through
				for (@SuppressWarnings("unused")
				TMCounterChangeListener currentListener : counterChangeListeners)
				{
					// TODO Update information
				}
			}
		}
	}

	/**
	 * Trigger listeners
	 */
	public final void notifyLimitListeners()
	{
		synchronized (limitLock)
		{
			// If there are any listeners...
			if (limitListeners != null && !limitListeners.isEmpty())
			{
				// go through
				for (@SuppressWarnings("unused")
				LimitListener currentListener : limitListeners)
				{
					// TODO update

				}
			}
		}
	}

	/**
	 * Trigger listeners. On refresh
	 */
	public final void notifyLimitListenersOnRefresh()
	{
		synchronized (limitLock)
		{
			// If there are any listeners...
			if (limitListeners != null && !limitListeners.isEmpty())
			{
				// go through
				for (@SuppressWarnings("unused")
				LimitListener currentListener : limitListeners)
				{
					// TODO update

				}
			}
		}
	}

	/**
	 * Trigger listeners
	 */
	public final void notifyRoamingListeners()
	{
		synchronized (roamingLock)
		{
			// If there are any listeners...
			if (roamingListeners != null && !roamingListeners.isEmpty())
			{
				// go through
				for (@SuppressWarnings("unused")
				RoamingStateChangeListener currentListener : roamingListeners)
				{
					// TODO Update
				}
			}
		}
	}

	public final void notifyFeedbackListeners()
	{
		synchronized(feedbackLock)
		{
			if (feedbackListeners != null && !feedbackListeners.isEmpty())
			{
				@SuppressWarnings("unused")
				TMFeedbackTicketStateListener currentListener;

				// Changing feedbackListeners during this loop on the same thread makes the
				// iterator throw ConcurrentModificationException.
				for (Iterator<TMFeedbackTicketStateListener> itListeners = feedbackListeners.iterator();
						itListeners.hasNext();)
				{
					currentListener = itListeners.next();

					// TODO Update
				}
			}
		}
	}
}
