package edu.bellalia.ict.npc.editor.dialog;

import com.cyvevia.util.ServiceFactory;

/**
 * Makes the dialog managers of one class. The providers are registered in META-INF/services and
 * found by a ServiceFactory; each is described by the service_name of its bundle.
 */
public class DialogManagerProvider extends ServiceFactory.AbstractServiceProvider<DialogSessionManager> {

    private final Class<? extends DialogSessionManager> mManagerClass;

    public DialogManagerProvider(Class<? extends DialogSessionManager> inManagerClass) {
        mManagerClass = inManagerClass;
    }

    public Class<? extends DialogSessionManager> getManagerClass() {
        return mManagerClass;
    }

    public DialogSessionManager newInstance() throws InstantiationException {
        try {
            return getManagerClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw (InstantiationException) new InstantiationException(ex.toString()).initCause(ex);
        }
    }
}
