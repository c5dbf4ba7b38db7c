package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.core.crash.CrashHelp;
import com.pelvito.checkengine.core.scan.PackInfo;
import com.pelvito.checkengine.core.ui.UiText;
import com.pelvito.checkengine.ui.DashScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

public final class CeLook {

  /** Where to report problems with Check Engine itself. */
  private static final String ISSUES =
      "https://issues.checkengine.example/";

  private CeLook() {
  }

  public static void apply() {
    // Registers the product name and the builder for the dash screen's help rows.
    DashScreen.brand("Check Engine", CeLook::helpRows);
  }

  /**
   * The help rows of the dash screen: copy for help (unless the screen hides
   * it), the pack's support link if it has one, and a link to report problems
   * with Check Engine itself.
   */
  private static List<DashScreen.Btn> helpRows(DashScreen screen) {
    List<DashScreen.Btn> rows = new ArrayList<>();
    // When the screen hides copying, no copy row is offered at all.
    if (!screen.hidesCopy()) {
      // Prefer the screen's own copy action; otherwise copy here.
      Runnable own = screen.copyAction();
      // The fallback builds the help text here from the screen's state.
      rows.add(new DashScreen.Btn("Copy for help", own != null ? own : () -> copy(screen), false));
    }
    // The pack's own support link, if it has one.
    PackInfo pack = PackInfo.load(FMLPaths.GAMEDIR.get());
    // Read from the game directory every time the rows are built.
    String link = pack.supportLink();
    // With no support link, no pack row is added.
    if (link != null) {
      // The support button names the pack.
      rows.add(new DashScreen.Btn(
          UiText.helpLinkLabel(pack.headlineName(), link),
          () -> Util.getPlatform().openUri(link), false));
    }
    // Always offered: where to report Check Engine's own problems.
    rows.add(new DashScreen.Btn("Report to Check Engine",
        () -> Util.getPlatform().openUri(ISSUES), false));
    return rows;
  }

  private static void copy(DashScreen screen) {
    // The copied text includes the player's user name and the boot check results.
    String text = CrashHelp.forScreen(screen.state(), screen.code(),
        screen.plainText(), BootCheck.ready(),
        Minecraft.getInstance().getUser().getName(), BootCheck.outputFolder());
    // The clipboard is set before the confirmation screen opens.
    Minecraft.getInstance().keyboardHandler.setClipboard(text);
    // Shows a screen confirming the copy.
    Minecraft.getInstance().setScreen(CrashDoctorScreen.copied(screen, text));
  }
}
