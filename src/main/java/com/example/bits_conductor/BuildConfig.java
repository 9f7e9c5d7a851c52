package com.example.bits_conductor;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.bits_conductor";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 144;
    public static final String VERSION_NAME = "1.1.9.4";
    public static final String SERVER_BASE_URL = "https://api.conductor-server.example/";
    // Backup endpoint.
    public static final String FALLBACK_BASE_URL = "https://fallback.conductor-server.example/";
    // Public key for verifying terminal QR codes.
    public static final String TERMINAL_QR_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELnRhb3sFlKbULqUiUDcTrelJb9v+hAv/FeM3SfHP7o3QQkMowtcLBQDZ6JEifiTbr0ckTrjTJVOqzOcn/jB+nA==";
}
