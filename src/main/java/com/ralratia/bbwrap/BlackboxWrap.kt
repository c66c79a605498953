package com.ralratia.bbwrap

private const val BIND_SERVICE_TIMEOUT = 5000L
