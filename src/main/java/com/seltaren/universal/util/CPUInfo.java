/*
 * Detects whether the processor advertises NEON support by reading /proc/cpuinfo and caching the
 * answer in static fields. isNeon triggers the lazy scan through getInfo, which stops at the first
 * line containing "Features" and records whether that line mentions "neon".
 */
package com.seltaren.universal.util;

import com.seltaren.foundation.basicLogger.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class CPUInfo
{
    private static boolean _initialized = false; 
    private static boolean _isNeon = false;

    /**
     * Synchronized so concurrent first calls scan the file once. After an IOException,
     * _initialized stays false and the next isNeon call scans again; if no Features line exists,
     * the result stays false but is marked initialized.
     */
    private static synchronized void getInfo() 
    {                
        if (!_initialized)
        {
            BufferedReader br = null;
            try
            {
                br = new BufferedReader(new FileReader("/proc/cpuinfo"));
                String line = null;
                while ((line = br.readLine()) != null)
                {
                    if (line.contains("Features"))
                    {
                        _isNeon = line.contains("neon");
                        break;
                    }
                }
                
                _initialized = true;
            }
            catch (IOException e)
            {
                Log.error("IO Exception occurred while retrieving CPU Info.", e);
            }
            finally
            {
                try
                {
                    if (br != null)
                    {
                        br.close();
                    }
                }
                catch (IOException e)
                {
                    Log.error("IO Exception occurred closing /proc/cpuinfo.", e);
                }
            }        
        }
    }

    public static boolean isNeon() 
    { 
        getInfo();
        return _isNeon; 
    }
}
