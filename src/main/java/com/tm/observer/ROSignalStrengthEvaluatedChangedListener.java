package com.tm.observer;

import com.tm.signal.SignalInfo;

/**
 * Told about each evaluated signal strength sample.
 */
public interface ROSignalStrengthEvaluatedChangedListener {

	void onSignalStrengthChanged(SignalInfo signal);
}
