/*
 * Adds a HUD element that, each frame, builds a text panel about the active blueprint and a
 * BlueprintProgressTracker snapshot, then draws it in the configured corner at the configured
 * scale. All lines are gathered first so the panel can be sized to the widest line before anything
 * is drawn. Extra lines appear only for a running scan, a render cap reported by
 * BlueprintWorldRenderer, a selected entry with its distance, and property mismatches on the
 * targeted block. Nothing is drawn when the HUD is disabled, no blueprint is active or there is no
 * player.
 */
package com.valrafen.blueprint.client.render;

import com.valrafen.blueprint.OckBlueprintBuilder;
import com.valrafen.blueprint.client.ActiveBlueprint;
import com.valrafen.blueprint.client.BlueprintManager;
import com.valrafen.blueprint.client.TransformedBlueprintEntry;
import com.valrafen.blueprint.config.BlueprintConfig;
import com.valrafen.blueprint.config.HudCorner;
import com.valrafen.blueprint.progress.BlueprintComparisonPolicy;
import com.valrafen.blueprint.progress.BlueprintComparisonStatus;
import com.valrafen.blueprint.progress.BlueprintProgressSnapshot;
import com.valrafen.blueprint.progress.BlueprintProgressTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_239;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public final class BlueprintHudRenderer {
  private final BlueprintManager manager;
  private final BlueprintProgressTracker tracker;
  private final BlueprintWorldRenderer worldRenderer;
  /**
   * The config is read on every frame, so changes to it apply without registering again.
   */
  private final Supplier<BlueprintConfig> config;

  public BlueprintHudRenderer(
      BlueprintManager manager,
      BlueprintProgressTracker tracker,
      BlueprintWorldRenderer worldRenderer,
      Supplier<BlueprintConfig> config) {
    this.manager = Objects.requireNonNull(manager);
    this.tracker = Objects.requireNonNull(tracker);
    this.worldRenderer = Objects.requireNonNull(worldRenderer);
    this.config = Objects.requireNonNull(config);
  }

  public void register() {
    HudElementRegistry.addLast(
        OckBlueprintBuilder.id("progress_hud"),
        (graphics, deltaTracker) -> render(graphics));
  }

  private void render(class_332 graphics) {
    BlueprintConfig settings = config.get();
    ActiveBlueprint active = manager.active().orElse(null);
    class_310 client = class_310.method_1551();
    if (!settings.hudEnabled() || active == null || client.field_1724 == null) return;

    // The snapshot is taken once, so all the counts shown in a frame come from the same state.
    BlueprintProgressSnapshot progress = tracker.snapshot();
    List<String> lines = new ArrayList<>(14);
    lines.add(active.blueprint().name());
    lines.add("Correct: " + progress.correct() + "   Missing: " + progress.missing());
    lines.add("Incorrect block: " + progress.incorrectBlock());
    lines.add("Incorrect state: " + progress.incorrectState() + "   Unloaded: " + progress.unloaded());
    lines.add("Total: " + progress.total() + "   Progress: "
        + String.format(Locale.ROOT, "%.1f%%", progress.completionPercent()));
    // The layer is shown one-based relative to bounds minY. For example, minY 64 and selected
    // layer 66 display as "Layer: 3".
    lines.add("Layer: " + (active.selectedLayer() - active.blueprint().bounds().minY() + 1)
        + " / " + active.blueprint().bounds().height()
        + "   Section: " + active.selectedSection().orElse("All"));
    lines.add("Placement: " + (active.locked() ? "Locked" : "Preview")
        + "   Mode: " + active.displayMode());
    if (progress.scanning()) {
      lines.add("Scanning blueprint: " + progress.scanned() + " / " + progress.total());
    }
    if (worldRenderer.cappedLastFrame()) {
      lines.add("Render limit reached: nearest/active-layer blocks prioritized");
    }
    // Appears only when the selected position resolves to a transformed entry. The distance is the
    // square root of method_5707 to the entry's method_46558 point.
    active.selectedPosition().flatMap(active::transformedEntry).ifPresent(selected -> {
      var state = selected.expectedState();
      double distance = Math.sqrt(client.field_1724.method_5707(
          selected.worldPosition().method_46558()));
      lines.add("Next: " + class_7923.field_41175.method_10221(state.method_26204()));
      lines.add("Position: " + selected.worldPosition().method_23854()
          + "   " + String.format(Locale.ROOT, "%.1f blocks", distance));
    });
    appendTargetedMismatchDetails(lines, active, client);

    class_327 font = client.field_1772;
    // orElse(120) never takes effect in practice, because at least seven lines are always added
    // before this point.
    int contentWidth = lines.stream().mapToInt(font::method_1727).max().orElse(120);
    // Each line takes the font's field_2000 plus 2, and the panel adds 12 to the width and 10 to
    // the height. For example, 8 lines with field_2000 of 9 give a height of 8*11+10 = 98.
    int lineHeight = font.field_2000 + 2;
    int panelWidth = contentWidth + 12;
    int panelHeight = lines.size() * lineHeight + 10;
    // The panel is laid out in HUD coordinates divided by the configured HUD scale.
    float scale = (float) settings.hudScale();
    // Dividing by the scale keeps the panel in its corner once the scale is applied. For example,
    // a width of 1920 at scale 2.0 gives 960, so a 200-wide right-corner panel starts at x=752.
    int effectiveWidth = Math.round(graphics.method_51421() / scale);
    int effectiveHeight = Math.round(graphics.method_51443() / scale);
    boolean right = settings.hudCorner() == HudCorner.TOP_RIGHT
        || settings.hudCorner() == HudCorner.BOTTOM_RIGHT;
    boolean bottom = settings.hudCorner() == HudCorner.BOTTOM_LEFT
        || settings.hudCorner() == HudCorner.BOTTOM_RIGHT;
    int x = right ? effectiveWidth - panelWidth - 8 : 8;
    int y = bottom ? effectiveHeight - panelHeight - 8 : 8;

    // The scale is pushed and popped around all drawing so later HUD elements are not scaled.
    graphics.method_51448().pushMatrix();
    graphics.method_51448().scale(scale, scale);
    graphics.method_25294(x, y, x + panelWidth, y + panelHeight, 0xB0121720);
    graphics.method_73198(x, y, panelWidth, panelHeight, 0xAA65C7FF);
    for (int i = 0; i < lines.size(); i++) {
      int color = i == 0 ? 0xFFFFFFFF : 0xFFE4EEF8;
      // The warning line is recognised by its text prefix, so rewording that line also loses its
      // highlight colour.
      if (lines.get(i).startsWith("Render limit")) color = 0xFFFFC85A;
      graphics.method_51433(font, lines.get(i), x + 6, y + 5 + i * lineHeight, color, true);
    }
    graphics.method_51448().popMatrix();
  }

  private void appendTargetedMismatchDetails(
      List<String> lines,
      ActiveBlueprint active,
      class_310 client) {
    // Details are shown only when they are enabled, a field_1687 world exists and the hit is a
    // class_3965 of type field_1332.
    if (!active.propertyMismatchDetailsVisible()
        || client.field_1687 == null
        || !(client.field_1765 instanceof class_3965 hit)
        || hit.method_17783() != class_239.class_240.field_1332) {
      return;
    }
    TransformedBlueprintEntry entry = active.transformedEntryAtWorldOrNull(hit.method_17777());
    // Only entries that the tracker reports as INCORRECT_STATE get mismatch lines.
    if (entry == null
        || tracker.status(entry.relativePosition()) != BlueprintComparisonStatus.INCORRECT_STATE) {
      return;
    }
    class_2680 actual = client.field_1687.method_8320(entry.worldPosition());
    List<BlueprintComparisonPolicy.PropertyMismatch> mismatches =
        tracker.policy().propertyMismatches(entry.expectedState(), actual);
    // At most three mismatches are listed and the rest are counted. For example, five mismatches
    // give three lines plus "+2 more".
    int displayed = Math.min(3, mismatches.size());
    for (int index = 0; index < displayed; index++) {
      BlueprintComparisonPolicy.PropertyMismatch mismatch = mismatches.get(index);
      lines.add("Mismatch " + mismatch.propertyName()
          + ": expected " + mismatch.expectedValue()
          + ", found " + mismatch.actualValue());
    }
    if (mismatches.size() > displayed) {
      lines.add("Mismatch details: +" + (mismatches.size() - displayed) + " more");
    }
  }
}
