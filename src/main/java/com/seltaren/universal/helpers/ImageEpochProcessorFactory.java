/*
 * Each call to create returns a new, separate ImageEpochProcessor.
 */
package com.seltaren.universal.helpers;

/**
 * Creates IImageEpochProcessor instances.
 */
public class ImageEpochProcessorFactory implements IImageEpochProcessorFactory
{
    public IImageEpochProcessor create()
    {
        return new ImageEpochProcessor();
    }
}
