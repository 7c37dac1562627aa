/*
 * Mixin that, when the JVM property minowere.child is set, appends " - Child (username)" to the
 * string returned by class_310's method_24287.
 */
package MINON.INC.minowere.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public class MinecraftClientMixin {
   @Inject(
      method = "method_24287",
      at = @At("RETURN"),
      cancellable = true
   )
   private void onGetWindowTitle(CallbackInfoReturnable<String> cir) {
      // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
      // otherwise the value is left unchanged.
      if (Boolean.getBoolean("minowere.child")) {
         String original = cir.getReturnValue();
         // Cast through Object because the mixin class is not declared as class_310, though at
         // runtime this is that instance.
         class_310 client = (class_310)(Object)this;
         String username = client.method_1548().method_1676();
         cir.setReturnValue(original + " - Child (" + username + ")");
      }

   }
}
