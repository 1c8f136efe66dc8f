package com.galvenor.analytics.jpanalytics;

public final class R {};
