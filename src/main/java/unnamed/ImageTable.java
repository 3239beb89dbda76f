package unnamed;

/** Image file names by id: image n is /img/n.png. */
public final class ImageTable {
    /**
     * Image ids run from 0 to 53.
     */
    public static final String[] paths = new String[54];

    static {
        for (int i = 0; i < paths.length; i++) {
            paths[i] = "/img/" + i + ".png";
        }
    }
}
