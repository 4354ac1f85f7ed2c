package com.seltaren.universal.helpers;

/** Defines an interface for creating IImageEpochProcessors. */
public interface IImageEpochProcessorFactory
{
    /**
     * Each call yields an independent processor with its own tile state.
     */
    IImageEpochProcessor create();
}
