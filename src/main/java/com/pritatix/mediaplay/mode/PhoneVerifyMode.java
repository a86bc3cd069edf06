package com.pritatix.mediaplay.mode;

/**
 * Result of v1/phone_verify; only its presence is checked.
 */
public class PhoneVerifyMode {
}
