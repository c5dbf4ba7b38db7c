/*
 * Shows the findings from the boot check as a card: errors come first under a red header, and the
 * remaining findings follow. Below them sit a lever for the stored "only problems" switch and,
 * when the card builder is given a non-null second argument, a row that opens the report file. The
 * constructor links the button ids to actions: close leaves for the next screen, hide records the
 * findings through Quiet before leaving, quiet toggles the switch and refreshes, and help opens a
 * page that returns here. The super constructor gets a lambda rather than a built spec, so refresh
 * rebuilds the card from the current switch value.
 */
package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.CheckEngine;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.ModNames;
import com.pelvito.checkengine.core.scan.Quiet;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.ui.CardScreen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BootWarningScreen extends CardScreen {

  BootWarningScreen(Screen next, List<Finding> findings) {
    // The one-element array is filled right after super returns, and the help and quiet handlers
    // reach this screen through it.
    this(next, findings, new Screen[1]);
  }

  private BootWarningScreen(Screen next, List<Finding> findings, Screen[] self) {
    // The title is fixed once here, while the body lambda runs again on each rebuild and passes
    // whether its second argument is non-null as hasReport.
    super(title(errors(findings)),
        (tab, dropped) -> spec(findings, dropped != null),
        () -> leave(next));
    self[0] = this;
    on("close", () -> leave(next));
    on("help", () -> Minecraft.getInstance().setScreen(help(self[0])));
    // Marks these findings as seen, then moves on to the next screen.
    on("hide", () -> {
      Quiet.gotIt(BootCheck.outputFolder(), findings);
      leave(next);
    });
    // Flips the persisted switch and refreshes the card so the lever shows
    // its new state.
    on("quiet", () -> {
      try {
        // Reads the stored value and writes its negation; if saving throws, the warning is logged
        // and refresh still redraws from whatever is stored.
        Quiet.setOnlyWhenItBreaks(BootCheck.outputFolder(),
            !Quiet.onlyWhenItBreaks(BootCheck.outputFolder()));
      } catch (IOException e) {
        CheckEngine.LOGGER.warn("Check Engine: couldn't save the warnings switch", e);
      }
      ((CardScreen) self[0]).refresh();
    });
    // Opens the report file.
    on("report", () -> Util.getPlatform().openFile(BootCheck.reportFile().toFile()));
  }

  private static String title(boolean hasErrors) {
    // Without errors, the warnings title is upper-cased with Locale.ROOT, so the result does not
    // depend on the player's default locale.
    return hasErrors ? tr("checkengine.warnings.problems.name")
        : tr("checkengine.warnings.name").toUpperCase(Locale.ROOT);
  }

  private static boolean errors(List<Finding> findings) {
    return findings.stream().anyMatch(f -> f.severity() == Finding.Severity.ERROR);
  }

  /**
   * With errors: a red header and the problems first, warnings following as a
   * second block. Without errors: an amber header over the warnings.
   */
  private static Card.Spec spec(List<Finding> findings, boolean hasReport) {
    // Each finding lands in exactly one of the two lists: any severity other than ERROR counts as
    // a warning.
    List<Finding> problems = findings.stream()
        .filter(f -> f.severity() == Finding.Severity.ERROR).toList();
    List<Finding> warnings = findings.stream()
        .filter(f -> f.severity() != Finding.Severity.ERROR).toList();
    boolean hasErrors = !problems.isEmpty();

    // Holds zero, one or two entries, problems first; for example, 1 error and 3 warnings gives
    // the singular problem text, then the plural warnings text with 3, joined by ", " in the
    // header.
    List<String> counts = new ArrayList<>();
    if (hasErrors) {
      counts.add(problems.size() == 1 ? tr("checkengine.warnings.count.problem")
          : tr("checkengine.warnings.count.problems", problems.size()));
    }
    if (!warnings.isEmpty()) {
      counts.add(warnings.size() == 1 ? tr("checkengine.warnings.count.warning")
          : tr("checkengine.warnings.count.warnings", warnings.size()));
    }
    // Findings are shown with mod names rather than raw ids.
    ModNames names = ModNames.of(BootCheck.ready());
    List<Card.Block> all = new ArrayList<>();
    // Headings appear only when both groups exist, and then counts.get(0) is the problem count and
    // get(1) the warning count, because of the order they were added.
    boolean twoBlocks = hasErrors && !warnings.isEmpty();
    if (twoBlocks) {
      all.add(new Card.Heading(counts.get(0)));
    }
    add(all, problems, Card.LampKind.CRASHED, names);
    if (twoBlocks) {
      all.add(new Card.Gap(4));
      all.add(new Card.Heading(counts.get(1)));
    }
    add(all, warnings, Card.LampKind.WARNING, names);
    all.add(new Card.Gap(5));
    all.add(new Card.Divider());
    all.add(new Card.Gap(4));
    // A lever, so the switch shows its ON/OFF state.
    boolean quiet = Quiet.onlyWhenItBreaks(BootCheck.outputFolder());
    all.add(new Card.Lever("quiet", tr("checkengine.switch.only_problems"),
        tr("checkengine.switch.only_problems.note"), quiet,
        tr(quiet ? "checkengine.screen.on" : "checkengine.screen.off")));
    if (hasReport) {
      all.add(new Card.Gap(2));
      all.add(new Card.Row("report", tr("checkengine.warnings.report"),
          tr("checkengine.warnings.report.summary")));
    }
    // Bar: hide on the left; report and continue on the right.
    return new Card.Spec(new Card.Header(hasErrors ? Kit.Icon.RED_LAMP : Kit.Icon.AMBER_LAMP,
        title(hasErrors), String.join(", ", counts),
        hasErrors ? Kit.RED : Kit.AMBER, null, null),
        List.of(new Card.Tab(null, all)), 0,
        new Card.Bar(
            List.of(new Card.Button("hide", tr("checkengine.warnings.hide"))),
            false,
            List.of(new Card.Button("report", tr("checkengine.warnings.report")),
                new Card.Button("close", tr("checkengine.screen.continue"))),
            "report"));
  }

  /** One block per finding: what's wrong and how to solve it. */
  private static void add(List<Card.Block> to, List<Finding> findings,
                          Card.LampKind lamp, ModNames names) {
    boolean first = true;
    for (Finding raw : findings) {
      // Each finding is rewritten for display before use, with an empty list as the second
      // argument.
      Finding f = names.show(raw, List.of());
      // Spacing goes between findings only, never before the first.
      if (!first) {
        to.add(new Card.Gap(4));
      }
      first = false;
      // The fix goes on its own line, dimmer than the title.
      if (f.fix() != null && !f.fix().isBlank()) {
        to.add(new Card.Lamp(lamp, new Object[]{f.title(), Kit.TEXT,
            "\n" + f.fix(), Kit.MUTED}));
      } else {
        to.add(new Card.Lamp(lamp, new Object[]{f.title(), Kit.TEXT}));
      }
    }
  }

  /** Help page explaining this screen. */
  private static Screen help(Screen back) {
    List<Card.Block> lines = new ArrayList<>();
    // Help text comes from keys numbered 1 to 5; the first paragraph uses normal text, the rest
    // are muted, with gaps between them.
    for (int i = 1; i <= 5; i++) {
      if (i > 1) {
        lines.add(new Card.Gap(4));
      }
      lines.add(new Card.Para(new Object[]{tr("checkengine.warnings.help." + i),
          i == 1 ? Kit.TEXT : Kit.MUTED}));
    }
    // The page's back action and its close button both return to the screen passed in.
    return CardScreen.page(Kit.Icon.QUESTION, tr("checkengine.warnings.help.name"),
        tr("checkengine.warnings.help.sub"), Kit.MUTED, lines,
        List.of(), false,
        List.of(new Card.Button("close", tr("checkengine.screen.done"))),
        () -> Minecraft.getInstance().setScreen(back))
        .on("close", () -> Minecraft.getInstance().setScreen(back));
  }

  private static void leave(Screen next) {
    Minecraft.getInstance().setScreen(next);
  }

  /** One translation lookup. */
  private static String tr(String key, Object... args) {
    // Resolves the key in the current language right away; args fill the placeholders, as with the
    // counts above.
    return Component.translatable(key, args).getString();
  }

}
