/*
 * Builds a management panel listing every profile from ChildManager as a row with status icon,
 * coloured status name, and Launch/Close, Freeze/Unfreeze and Remove buttons, plus a username
 * field for adding profiles and Save Set/Close buttons. Widgets are built once per call of
 * method_25426 from the statuses at that moment, so every button action and every detected status
 * change clears the widgets with method_37067 and calls method_25426 again. method_25393 polls the
 * live statuses each tick against lastKnownStatuses to trigger that rebuild, while method_25394
 * draws bands and labels from the live statuses on every frame.
 */
package MINON.INC.minowere.client;

import MINON.INC.minowere.ChildManager;
import MINON.INC.minowere.ChildManager.ChildInstance;
import MINON.INC.minowere.ChildManager.ChildProfile;
import MINON.INC.minowere.ChildManager.ChildStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ChildManagerScreen extends class_437 {
   /**
    * Assigned only inside method_25426, so it is null until that first runs; the key and char
    * handlers use it without a null check.
    */
   private class_342 usernameField;
   /**
    * Status of each profile id as of the last rebuild, with a missing active instance recorded as
    * STOPPED; method_25393 compares against it to decide when the buttons are stale.
    */
   private final Map<String, ChildStatus> lastKnownStatuses = new HashMap<>();
   /**
    * Countdown set to 40 by Save Set and lowered by one per method_25393 call; the saved message
    * shows while it is above zero.
    */
   private int savedMessageTicks = 0;

   public ChildManagerScreen() {
      super(class_2561.method_43470("Minowere Manager"));
   }

   @Override
   protected void method_25426() {
      super.method_25426();
      // The snapshot is refilled on every rebuild so it matches the buttons about to be created,
      // otherwise the next tick would see a difference and rebuild again.
      this.lastKnownStatuses.clear();

      for (ChildProfile p : ChildManager.getProfiles()) {
         ChildInstance inst = ChildManager.getActiveChildren().get(p.getId());
         this.lastKnownStatuses.put(p.getId(), inst != null ? inst.getStatus() : ChildStatus.STOPPED);
      }

      // Centres a 360-wide panel, e.g. width 400 gives startX 20; integer division drops the odd
      // pixel.
      int startX = (this.field_22789 - 360) / 2;
      this.usernameField = new class_342(this.field_22793, startX + 80, 34, 195, 18, class_2561.method_43470("Username"));
      this.usernameField.method_1880(16);
      this.method_37063(this.usernameField);
      this.method_37063(class_4185.method_46430(class_2561.method_43470("Add"), (btn) -> {
         String username = this.usernameField.method_1882().trim();
         // Blank or whitespace-only input is ignored; after adding, the rebuild makes the new
         // profile's row appear.
         if (!username.isEmpty()) {
            ChildManager.addProfile(username);
            this.usernameField.method_1852("");
            this.method_37067();
            this.method_25426();
         }
      }).method_46434(startX + 285, 33, 65, 20).method_46431());
      this.method_37063(class_4185.method_46430(class_2561.method_43470("Save Set"), (btn) -> {
         ChildManager.saveConfig();
         this.savedMessageTicks = 40;
      }).method_46434(this.field_22789 / 2 - 105, this.field_22790 - 30, 100, 20).method_46431());
      this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"), (btn) -> {
         this.method_25419();
      }).method_46434(this.field_22789 / 2 + 5, this.field_22790 - 30, 100, 20).method_46431());
      List<ChildProfile> profiles = ChildManager.getProfiles();

      for(int i = 0; i < profiles.size(); ++i) {
         ChildProfile profile = profiles.get(i);
         String id = profile.getId();
         String user = profile.getUsername();
         String uuid = profile.getUuid();
         // Rows are 26 apart from y 64, so the third row (i = 2) sits at 116.
         int rowY = 64 + i * 26;
         // Unlike the other lookups, this may create an instance for a profile that has none, and
         // the buttons are based on its status.
         ChildInstance inst = ChildManager.getOrCreateInstance(profile);
         ChildStatus status = inst.getStatus();
         // Captured at build time, so the click action follows the status at the last rebuild;
         // rebuilding after each click and on each status change keeps the two in step.
         boolean isStopped = status == ChildStatus.STOPPED;
         class_2561 launchBtnText = isStopped ? class_2561.method_43470("Launch") : class_2561.method_43470("Close");
         this.method_37063(class_4185.method_46430(launchBtnText, (btn) -> {
            if (isStopped) {
               ChildManager.launchChild(id, user, uuid);
            } else {
               ChildManager.stopChild(id);
            }

            this.method_37067();
            this.method_25426();
         }).method_46434(startX + 185, rowY, 50, 20).method_46431());

         boolean canFreeze = status == ChildStatus.RUNNING;
         boolean canUnfreeze = status == ChildStatus.FROZEN;
         class_2561 freezeBtnText = canUnfreeze ? class_2561.method_43470("Unfreeze") : class_2561.method_43470("Freeze");
         class_4185 freezeBtn = class_4185.method_46430(freezeBtnText, (btn) -> {
            if (canFreeze) {
               ChildManager.freezeChild(id);
            } else if (canUnfreeze) {
               ChildManager.unfreezeChild(id);
            }

            this.method_37067();
            this.method_25426();
         }).method_46434(startX + 240, rowY, 65, 20).method_46431();
         // Freeze stays disabled while LAUNCHING or STOPPED, since neither branch of its action
         // applies then.
         freezeBtn.field_22763 = canFreeze || canUnfreeze;
         this.method_37063(freezeBtn);
         class_4185 removeBtn = class_4185.method_46430(class_2561.method_43470("Remove"), (btn) -> {
            ChildManager.removeProfile(id);
            this.method_37067();
            this.method_25426();
         }).method_46434(startX + 310, rowY, 50, 20).method_46431();
         // A profile can be removed only while its child is stopped.
         removeBtn.field_22763 = isStopped;
         this.method_37063(removeBtn);
      }

   }

   @Override
   public void method_25393() {
      super.method_25393();
      if (this.savedMessageTicks > 0) {
         --this.savedMessageTicks;
      }

      boolean changed = false;

      // Polls every profile each tick; a profile absent from the snapshot yields null there, which
      // also counts as a change.
      for (ChildProfile p : ChildManager.getProfiles()) {
         ChildInstance inst = ChildManager.getActiveChildren().get(p.getId());
         ChildStatus current = inst != null ? inst.getStatus() : ChildStatus.STOPPED;
         ChildStatus last = this.lastKnownStatuses.get(p.getId());
         if (current != last) {
            this.lastKnownStatuses.put(p.getId(), current);
            changed = true;
         }
      }

      // Rebuild the widgets when any status changed, keeping the typed username
      if (changed) {
         String typedText = this.usernameField != null ? this.usernameField.method_1882() : "";
         this.method_37067();
         this.method_25426();
         if (this.usernameField != null) {
            this.usernameField.method_1852(typedText);
         }
      }

   }

   @Override
   public boolean method_25404(class_11908 keyInput) {
      // The field gets the key first and the screen only sees it if the field does not consume it.
      return this.usernameField.method_25404(keyInput) || super.method_25404(keyInput);
   }

   @Override
   public boolean method_25400(class_11905 charInput) {
      return this.usernameField.method_25400(charInput) || super.method_25400(charInput);
   }

   @Override
   public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
      context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 10, -1);
      if (this.savedMessageTicks > 0) {
         context.method_27534(this.field_22793, class_2561.method_43470("Configuration saved!"), this.field_22789 / 2, this.field_22790 - 42, 0xFF55FF55);
      }

      int startX = (this.field_22789 - 360) / 2;
      // Header band from y 28 to 58 behind the add row, with one-pixel lines on its top and bottom
      // edges.
      context.method_25294(startX, 28, startX + 360, 58, 0x88000000);
      context.method_25294(startX, 28, startX + 360, 29, 0x44FFFFFF);
      context.method_25294(startX, 57, startX + 360, 58, 0x44000000);
      context.method_27535(this.field_22793, class_2561.method_43470("Add Child:"), startX + 10, 39, -1);
      List<ChildProfile> profiles = ChildManager.getProfiles();

      for(int i = 0; i < profiles.size(); ++i) {
         ChildProfile profile = profiles.get(i);
         int rowY = 64 + i * 26;
         ChildInstance inst = ChildManager.getActiveChildren().get(profile.getId());
         // Status is read live here, so icons and labels can change a frame before the tick
         // rebuilds the buttons.
         ChildStatus status = inst != null ? inst.getStatus() : ChildStatus.STOPPED;
         // Each band spans rowY-3 to rowY+23, 26 pixels, matching the row spacing so adjacent
         // bands meet without overlap.
         context.method_25294(startX, rowY - 3, startX + 360, rowY + 23, 0x55000000);
         context.method_25294(startX, rowY - 3, startX + 360, rowY - 2, 0x22FFFFFF);
         context.method_25294(startX, rowY + 22, startX + 360, rowY + 23, 0x22000000);

         class_1799 iconStack;
         switch (status) {
            case RUNNING:
               iconStack = new class_1799(class_1802.field_8687);
               break;
            case FROZEN:
               iconStack = new class_1799(class_1802.field_8081);
               break;
            case LAUNCHING:
               iconStack = new class_1799(class_1802.field_8557);
               break;
            default:
               // Default covers STOPPED and any other status.
               iconStack = new class_1799(class_1802.field_8077);
         }

         context.method_51427(iconStack, startX + 5, rowY + 2);
         context.method_27535(this.field_22793, class_2561.method_43470(profile.getUsername()), startX + 25, rowY + 6, -1);
         // Grey is kept for STOPPED and any status not listed below.
         int color = 0xFFAAAAAA;
         if (status == ChildStatus.LAUNCHING) {
            color = 0xFFFFFF55;
         } else if (status == ChildStatus.RUNNING) {
            color = 0xFF55FF55;
         } else if (status == ChildStatus.FROZEN) {
            color = 0xFF55FFFF;
         }

         context.method_27535(this.field_22793, class_2561.method_43470(status.name()), startX + 110, rowY + 6, color);
      }

      // The widgets are drawn last, so the bands lie behind them.
      super.method_25394(context, mouseX, mouseY, delta);
   }
}
