package com.tm.limits;

public interface LimitListener {
}
