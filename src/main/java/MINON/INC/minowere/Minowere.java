/*
 * A JVM started with -Dminowere.child=true connects back to its parent; any other JVM loads
 * profiles and starts the server.
 */
package MINON.INC.minowere;

import net.fabricmc.api.ModInitializer;

public class Minowere implements ModInitializer {

    @Override
    public void onInitialize() {
        if (Boolean.getBoolean("minowere.child")) {
            ChildManager.connectToParent();
        } else {
            ChildManager.init();
            ChildManager.startServer();
        }
    }
}
