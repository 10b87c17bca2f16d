/*
 * Adds nothing to ROSpeedTestListener; it only gives that type a name in this package.
 */
package com.tm.speedtest;

import com.tm.stlib.ROSpeedTestListener;

public interface STListener extends ROSpeedTestListener {

}
