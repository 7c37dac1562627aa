package MINON.INC.minowere.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class MinowereClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
    }
}
