package unnamed;

/**
 * The factory interface for creating devices with abstract interface policies.
 * 
 * The device is chosen by the configured connection method.
 */
public interface DeviceFactory {
    /**
     * Once configured the factory can be used to create a device that will
     * respect the desired connection method.
     * 
     * @return a new Device instance
     */
    Device createDevice();

    void setMethod(int method);

    void configure(Endpoint[] endpoints);
}
