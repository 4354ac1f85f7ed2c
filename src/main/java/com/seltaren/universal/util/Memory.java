package com.seltaren.universal.util;

import android.graphics.Bitmap;
import android.os.Debug;

import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.foundation.basicLogger.Log;

/**
 * Helper class to facilitate calculating heap memory availability.
 */
public class Memory
{
    // -------------------------------------------------------------------------
    // Private constants
    // -------------------------------------------------------------------------
    /** Bitmap bookkeeping data takes at least 4KB */
    private static final long BITMAP_OVERHEAD = 4096;
    /** Epsilon for floating-point calculations */
    private static final float EPSILON = 1e-6f;
    /** Minimum extra threshold, .5MB, applied before the additional threshold */
    private static final long MIN_THRESHOLD = 512 * 1024;

    // -------------------------------------------------------------------------
    // Private data members
    // -------------------------------------------------------------------------
    /** Minimum additional threshold in bytes after virtual machine heap */
    private static long _additionalThreshold = 0;
    /** Target size of VM heap allocations */
    private static long _targetVMHeapSize = 0;
    /** Artificial native heap allocated value */
    private static long _artificialNHAS = 0;

    // -------------------------------------------------------------------------
    // Static methods
    // -------------------------------------------------------------------------
    /**
     * Get the number of bytes available in the native heap before an allocation failure occurs under what
     * <b>we</b> believe to be low-memory conditions.
     * @return Number of available bytes in the native heap.
     */
    public static long availableExternalAllocationBytes()
    {
        // This is the budget left for native (external) allocations: the maximum VM heap minus the
        // current VM heap size, the native heap in use and both thresholds. For example, max 64MB,
        // total 20MB, NHAS 10MB and no additional threshold give 64 - (20 + 10 + 0.5) = 33.5MB.
        // The result is negative once the sum passes the maximum.
        Runtime runtime = Runtime.getRuntime();
        long trueMaxVMHeapSizeBytes = runtime.maxMemory();
        long maxHeapAllocatedSize = runtime.totalMemory();
        // Native heap usage is charged against runtime.maxMemory(), so the VM heap and the native
        // heap are treated as one shared budget. An artificial NHAS replaces the real figure.
        long trueNHAS = getTargetNHAS();
        long effectiveVMHeapAllocation = maxHeapAllocatedSize + trueNHAS + MIN_THRESHOLD + _additionalThreshold;
        return trueMaxVMHeapSizeBytes - effectiveVMHeapAllocation;
    }

    /**
     * Get the number of bytes available in virtual machine heap before allocation failure occurs.
     * @return Number of available bytes in the virtual machine heap.
     */
    public static long availableVMBytes()
    {
        // Get current threshold values and heap values
        Runtime runtime = Runtime.getRuntime();
        long trueMaxVMHeapSizeBytes = runtime.maxMemory();
        long maxHeapAllocatedSize = runtime.totalMemory();
        long trueNHAS = getTargetNHAS();

        // Get the effective remaining VM heap size
        long availableVMMemorySize = trueMaxVMHeapSizeBytes - (maxHeapAllocatedSize + trueNHAS);
        // Free bytes inside the heap that has already grown are added back, because they can be
        // used without growing it. Unlike the external figures, no threshold is subtracted here.
        long freeMemorySize = runtime.freeMemory();
        return availableVMMemorySize + freeMemorySize;
    }

    /**
     * Predicts whether the creation of a bitmap with the specified parameters would succeed.
     * @param width Width of the bitmap
     * @param height Height of the bitmap
     * @param config Configuration of the bitmap
     * @return true if the bitmap could plausibly be allocated, false otherwise.
     */
    public static boolean bitmapAllocPossible(int width, int height, Bitmap.Config config)
    {
        // This is the same test as externalAllocPossible, using the byte count from
        // getBitmapSizeBytes.
        return externalAllocPossible(getBitmapSizeBytes(width, height, config));
    }

    /**
     * Predicts whether the creation of a bitmap with the specified parameters is currently recommended.
     * @param width Width of the bitmap
     * @param height Height of the bitmap
     * @param config Configuration of the bitmap
     * @return true if the allocation is recommended, false otherwise.
     */
    public static boolean bitmapAllocRecommended(int width, int height, Bitmap.Config config)
    {
        return externalAllocRecommended(getBitmapSizeBytes(width, height, config));
    }

    /**
     * Predicts whether an external allocation of a given size would succeed.
     * @param externalBytes Amount of memory to be allocated in bytes.
     * @return true if the allocation could plausibly succeed, false otherwise.
     */
    public static boolean externalAllocPossible(long externalBytes)
    {
        Runtime runtime = Runtime.getRuntime();

        // Get the current and maximum VM heap sizes
        long mT = runtime.totalMemory();
        long mM = runtime.maxMemory();

        // Determine effective threshold
        long effectiveNHAS = getTargetNHAS();
        // The 0.5MB floor always applies, and setAdditionalThresholdBytes only adds to it. The
        // allocation is possible while mT + NHAS + n + threshold is at most mM; a sum exactly
        // equal to mM still passes.
        long effectiveThreshold = MIN_THRESHOLD + _additionalThreshold;

        // Check availability
        if (mT + effectiveNHAS + externalBytes + effectiveThreshold > mM)
        {
            // mT + NHAS + n + threshold > mM (i.e. availableMemory(n) < 0)
            Log
                    .warn(String
                            .format("Memory::externalAllocPossible() - mT %d + NHAS %d + n %d + threshold %d (=%d) >= mM %d (%d available)",
                                    mT, effectiveNHAS, externalBytes, effectiveThreshold,
                                    mT + effectiveNHAS + externalBytes + effectiveThreshold, mM,
                                    mM - (mT + effectiveNHAS + effectiveThreshold)));
            // The shortfall is logged before refusing. The last value printed is what remains
            // before n is counted.
            return false;
        }
        return true;
    }

    /**
     * Predicts whether an external allocation of a given size would be recommended under the current
     * heap conditions.
     * @param externalBytes Amount of memory to be allocated in bytes.
     * @return True if the allocation is recommended, false otherwise.
     */
    public static boolean externalAllocRecommended(long externalBytes)
    {
        Runtime runtime = Runtime.getRuntime();

        // Get the current and maximum VM heap sizes
        long mT = runtime.totalMemory();
        long mM = runtime.maxMemory();

        // Determine effective threshold
        long effectiveNHAS = getTargetNHAS();
        // This differs from externalAllocPossible only in using max(mT, target VM heap size). The
        // VM heap is assumed to grow to the target, so room is kept for that growth. With a target
        // of 0 the two checks agree.
        long effectiveThreshold = _additionalThreshold + MIN_THRESHOLD;

        // Get the effective heap size
        long effectiveHeapSize = mT < _targetVMHeapSize ? _targetVMHeapSize : mT;

        // Check availability
        if (effectiveHeapSize + effectiveNHAS + externalBytes + effectiveThreshold > mM)
        {
            // mTE + NHAS + n + threshold > mM (i.e. availableMemory(n) < 0)
            Log
                    .warn(String
                            .format("Memory::externalAllocRecommended() - mTE %d (mT %d) + NHAS %d + n %d + threshold %d (=%d) >= mM %d (%d available)",
                                    effectiveHeapSize, mT, effectiveNHAS, externalBytes, effectiveThreshold,
                                    effectiveHeapSize + effectiveNHAS + externalBytes + effectiveThreshold, mM, mM
                                            - (effectiveHeapSize + effectiveNHAS + effectiveThreshold)));
            return false;
        }
        return true;
    }

    /**
     * Request a garbage collection.
     */
    public static void forceHardGC()
    {
        // System.gc() signals garbage collection but does not guarantee it.
        System.gc();
    }

    /**
     * Get the number of bytes required to store a bitmap with the specified parameters.
     * @param width Width of the bitmap
     * @param height Height of the bitmap
     * @param config Configuration of the bitmap
     * @return Number of bytes required to store the indicated bitmap.
     */
    public static long getBitmapSizeBytes(int width, int height, Bitmap.Config config)
    {
        int bitsPerPixel;
        // Unlisted configs fall through from default into ARGB_8888 and are sized at 32 bits per
        // pixel.
        switch (config)
        {
            default:
            case ARGB_8888:
                bitsPerPixel = 32;
                break;
            case RGB_565:
            case ARGB_4444:
                bitsPerPixel = 16;
                break;
            case ALPHA_8:
                bitsPerPixel = 8;
                break;
        }
        // For example, 100 x 50 at ARGB_8888 gives 5000 * 4 + 4096 = 24096 bytes. BITMAP_OVERHEAD
        // is added once per bitmap, whatever its size.
        return ((long) width * height) * (bitsPerPixel / 8) + BITMAP_OVERHEAD;
    }

    /**
     * Get the target native heap size, either from the real NHAS value or the artificial NHAS value if set.
     */
    private static long getTargetNHAS()
    {
        // Only a positive artificial value overrides the real one. The setter rejects negatives,
        // so 0 means the real Debug native heap figure is used.
        if (_artificialNHAS > 0)
        {
            return _artificialNHAS;
        }
        else
        {
            return Debug.getNativeHeapAllocatedSize();
        }
    }

    /**
     * Log current memory statistics.
     */
    public static synchronized void logCurrentStats()
    {
        // Any failure while gathering or formatting the stats is logged and swallowed, so this
        // method never throws to its caller.
        try
        {
            Runtime runtime = Runtime.getRuntime();
            long maxHeapSize = (long) java.lang.Math.max
            (
                EPSILON,
                runtime.maxMemory()
            );
            long maxHeapAllocatedSize = runtime.totalMemory();
            long maxHeapFreeSize = runtime.freeMemory();

            // The real native figure is logged next to aNHAS. The derived values below go through
            // getTargetNHAS() and reflect any artificial value.
            long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();

            float totalHeapUtilization = totalHeapUtilization();
            float virtualHeapUtilization = (float) maxHeapAllocatedSize / (float) maxHeapSize;
            float thresholdUtilization = (float) (MIN_THRESHOLD + _additionalThreshold) / (float) maxHeapSize;

            // Bytes are converted to MB (1024 * 1024) for display only.
            float rawAvailableVM = (float) availableVMBytes() / (1024.0f * 1024.0f);
            float bipAndThreshAvailableVM = (float) availableExternalAllocationBytes() / (1024.0f * 1024.0f);
            float recommendedBitmap = (float) recommendedExternalAllocationBytes() / (1024.0f * 1024.0f);

            Log.info(
                String.format("Memory::logCurrentStats()\n" +
                              "  Memory Statistics::\n" +
                              "      Total Heap Utilization: %.1f%%, VM Alloc Utilization: %.1f%%, Threshold Utilization: %.1f%%\n" +
                              "      Raw VM available: %.3fMB, Bitmap+Threshold available: %.3fMB, Recommended Bitmap: %.3fMB\n" +
                              "      (mT: %d  mF: %d  mM: %d  NHAS: %d  aNHAS: %d  NHFS: %d  TT: %d  TH: %d)",
                              totalHeapUtilization  * 100.0f, virtualHeapUtilization * 100.0f, thresholdUtilization * 100.0f,
                              rawAvailableVM, bipAndThreshAvailableVM, recommendedBitmap,
                              maxHeapAllocatedSize, maxHeapFreeSize, maxHeapSize, nativeHeapAllocatedSize, _artificialNHAS,
                              Debug.getNativeHeapFreeSize(), MIN_THRESHOLD + _additionalThreshold, _targetVMHeapSize)
            );
        }
        catch (Exception e)
        {
            ExceptionLogger.log("Memory::logCurrentStats() - Exception", e);
        }
    }

    /**
     * Get what we believe to be the "recommended" number of bytes available in the native heap before an
     * allocation failure occurs.  The distinction between this value and availableExternalAllocationBytes is
     * that this value takes the target VM heap size into account when calculating availability.
     * @return Number of recommended, available bytes in the native heap.
     */
    public static long recommendedExternalAllocationBytes()
    {
        Runtime runtime = Runtime.getRuntime();
        long trueMaxVMHeapSizeBytes = runtime.maxMemory();
        // The target heap size acts as a floor on the VM heap figure. For example, max 64MB, total
        // 20MB, target 32MB and NHAS 10MB give 64 - (32 + 10 + 0.5) = 21.5MB, against 33.5MB from
        // availableExternalAllocationBytes.
        long maxHeapAllocatedSize = java.lang.Math.max(runtime.totalMemory(), _targetVMHeapSize);
        long trueNHAS = getTargetNHAS();
        long effectiveVMHeapAllocation = maxHeapAllocatedSize + trueNHAS + MIN_THRESHOLD + _additionalThreshold;
        return trueMaxVMHeapSizeBytes - effectiveVMHeapAllocation;
    }

    /**
     * Set the number of bytes in excess of the usual threshold that are considered off-limits, i.e. we
     * determine that we are "out of memory" some number of bytes sooner than is actually the case.
     * This number may be greater than 0; if it is less than 0 then the method throws an exception.
     * A value of 0 leaves only the minimum threshold in effect.
     * @param n Integral number of bytes in excess of the default threshold.
     * @throws IllegalArgumentException If the number of excess bytes is less than 0.
     */
    public static void setAdditionalThresholdBytes(long n)
    {
        // A negative value throws before the field changes, so a failed call keeps the previous
        // value. The other two setters follow the same rule.
        if (n < 0)
        {
            throw new IllegalArgumentException("n cannot be negative");
        }
        _additionalThreshold = n;
        Log.info(String.format("Memory::setAdditionalThresholdBytes() - Additional threshold is now %d bytes.",
                               _additionalThreshold));
    }

    /**
     * Set an artificial NHAS value for debugging purposes. If the value is less than 0, it will throw
     * an exception.  The value may be 0, in which case the real value is used for calculations.
     * @param n Numeric value representing the number of bytes to use for NHAS in the calculations.
     * @throws IllegalArgumentException If the value is less than 0.
     */
    public static void setArtificalNHAS(long n)
    {
        if (n < 0)
        {
            throw new IllegalArgumentException("n cannot be negative");
        }
        _artificialNHAS = n;
        Log.info(String.format("Memory::setArtificalNHAS() - Now using artificial NHAS of %d bytes for calculations.",
                               _artificialNHAS));
    }

    /**
     * Set a target VM heap size. This is the minimum heap size that we should use for calculations.
     * The result must be >= 0; a value of 0 will allow the memory calculations to blindly consider the
     * current heap size, whatever it is.
     * @param n Numeric value representing the minimum virtual machine heap size to use in calculations.
     * @throws IllegalArgumentException If the value is less than 0.
     */
    public static void setTargetVMHeapSize(long n)
    {
        if (n < 0)
        {
            throw new IllegalArgumentException("n cannot be negative");
        }
        _targetVMHeapSize = n;
        Log.info(String.format("Memory::setTargetVMHeapSize() - Target VM heap size is now %d bytes.",
                               _targetVMHeapSize));
    }

    /**
     * Get the total heap utilization (VM heap plus native heap) relative to the maximum VM memory.
     * @return Returns a floating-point number representing heap utilization, 1 meaning fully used.
     */
    public static float totalHeapUtilization()
    {
        Runtime runtime = Runtime.getRuntime();
        long maxHeapSize = (long) java.lang.Math.max(EPSILON, runtime.maxMemory());
        // This uses getTargetNHAS(), so an artificial NHAS is included in the ratio. For example,
        // (20MB + 10MB) / 64MB gives about 0.47. Values above 1 are possible.
        long totalHeapAllocated = runtime.totalMemory() + getTargetNHAS();
        return (float) totalHeapAllocated / (float) maxHeapSize;
    }
}
