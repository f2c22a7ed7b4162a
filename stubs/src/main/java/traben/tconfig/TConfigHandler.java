// Stand-in for Entity Model Features (EMF) (traben.tconfig.TConfigHandler), not EMF's code: holds a mod's config object.
package traben.tconfig;

public class TConfigHandler<T> {

    private final T config;

    public TConfigHandler(T config) {
        this.config = config;
    }

    public T getConfig() {
        return config;
    }
}
