package com.seltaren.universal.models;

/**
 * The Class AudioMode
 * Define all audio modes
 * 
 */
public class AudioMode {

    /** The Constant EARPIECE. */
    public static final int EARPIECE = 1;

    /** The Constant BLUETOOTH. */
    public static final int BLUETOOTH = 2;

    /** The Constant WIRED_HEADSET. */
    public static final int WIRED_HEADSET = 4;

    /** The Constant SPEAKER. */
    public static final int SPEAKER = 8;

    /** The Constant ALL_MODES. */
    public static final int ALL_MODES = EARPIECE | BLUETOOTH | WIRED_HEADSET | SPEAKER;
}
