package unnamed;

// Provides an instance of the image channel.
public interface ImageChannelProvider {
    /**
     * ImageChannelFactory returns a new, independent channel each call.
     */
    ImageChannel createImageChannel();
}
