/*
 * Supplies a new ImageEpochProcessor on every request.
 */
package unnamed;

public class ImageChannelFactory implements ImageChannelProvider {

    @Override
    public ImageChannel createImageChannel() {
        return new ImageEpochProcessor();
    }

}
