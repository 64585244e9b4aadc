/*
 * Edits the client blueprint configuration through sliders, cycling buttons and toggles laid out
 * in two columns, holding each editable value in its own field rather than in the config record.
 * The first layout reads a baseline from configSupplier, or uses BlueprintConfig.DEFAULT with an
 * error status if that throws or returns null, and copies it into the fields; each widget callback
 * then writes one field. Saving builds a new BlueprintConfig from the fields plus the baseline's
 * limits that have no control here, persists it through configManager, makes it the new baseline
 * and passes it to savedCallback. Ignored properties are edited on a separate
 * BlueprintIgnoredPropertiesScreen whose result replaces the map.
 */
package com.valrafen.blueprint.client.gui;

import com.valrafen.blueprint.config.BlueprintConfig;
import com.valrafen.blueprint.config.BlueprintConfigManager;
import com.valrafen.blueprint.config.BlueprintDisplayMode;
import com.valrafen.blueprint.config.HudCorner;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;

/** Mouse-operated editor for the client-local blueprint settings. */
@Environment(EnvType.CLIENT)
public final class BlueprintSettingsScreen extends class_437 {
    private static final int CONTROL_HEIGHT = 20;
    /**
     * Vertical pitch between rows: a 20 px control plus a 2 px gap.
     */
    private static final int ROW_SPACING = 22;

    private final class_437 parent;
    private final BlueprintConfigManager configManager;
    private final Supplier<BlueprintConfig> configSupplier;
    private final Consumer<BlueprintConfig> savedCallback;

    /**
     * Last loaded, saved or reset configuration; Save copies its size and coordinate limits, which
     * have no control on this screen, into the new config. It is null only before the first
     * layout.
     */
    private BlueprintConfig baseline;
    /**
     * An empty status text makes the draw method show the two column headings instead.
     */
    private class_2561 status = class_2561.method_43473();
    private boolean statusIsError;

    private double hologramOpacity;
    private int renderDistance;
    private boolean renderThroughWalls;
    private boolean showOutlines;
    private boolean showCompletedOutlines;
    private boolean hideCorrectBlocks;
    private int maximumRenderedBlocks;
    private int comparisonBudgetPerTick;
    private int nearbyModeRadius;
    private boolean hudEnabled;
    private HudCorner hudCorner;
    private double hudScale;
    private boolean exactStateMatching;
    private Map<String, List<String>> ignoredProperties = Map.of();
    private BlueprintDisplayMode defaultDisplayMode;
    private boolean autosaveEditorDraft;
    private boolean autosavePlacement;

    public BlueprintSettingsScreen(class_437 parent, BlueprintConfigManager configManager) {
        // Both shorter constructors read the config through configManager.load when the first
        // layout runs; this one also discards the saved config instead of applying it anywhere.
        this(parent, configManager, configManager::load, ignored -> { });
    }

    public BlueprintSettingsScreen(class_437 parent, BlueprintConfigManager configManager, Consumer<BlueprintConfig> savedCallback) {
        this(parent, configManager, configManager::load, savedCallback);
    }

    public BlueprintSettingsScreen(class_437 parent, BlueprintConfigManager configManager, Supplier<BlueprintConfig> configSupplier, Consumer<BlueprintConfig> savedCallback) {
        super(class_2561.method_43470("OCK Blueprint Settings"));
        this.parent = parent;
        this.configManager = Objects.requireNonNull(configManager, "configManager");
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
        this.savedCallback = Objects.requireNonNull(savedCallback, "savedCallback");
    }

    @Override
    protected void method_25426() {
        // The supplier runs only on the first layout; later layouts build widgets from the already
        // edited fields, so edits are kept.
        if (baseline == null) {
            try {
                baseline = Objects.requireNonNull(configSupplier.get(), "configSupplier returned null");
            } catch (RuntimeException exception) {
                baseline = BlueprintConfig.DEFAULT;
                setError("Could not load configuration; safe defaults are shown.");
            }
            applyConfiguration(baseline);
        }
        // Content is 280 to 620 px wide with 12 px margins: a 400 px window gives 376 wide, left
        // 12, two 184 px columns and a right column at 204. method_25394 repeats this arithmetic
        // to centre its headings, so both must change together.
        int contentWidth = Math.min(620, Math.max(280, field_22789 - 24));
        int left = (field_22789 - contentWidth) / 2;
        int gap = 8;
        int columnWidth = (contentWidth - gap) / 2;
        int right = left + columnWidth + gap;
        int top = 37;
        // Linear slider in 0.05 steps; the stored fraction is shown as a percentage, so 0.35 reads
        // 35%.
        method_37063(new SettingSlider(left, top, columnWidth, "Hologram opacity", 0.05, 1.0, 0.05, hologramOpacity, false,
                value -> String.format(Locale.ROOT, "%.0f%%", value * 100.0D), value -> hologramOpacity = value));
        // Logarithmic, so short distances get more travel: the slider midpoint maps to 8 × 128^0.5
        // ≈ 90.5, which quantizes to 88 blocks.
        method_37063(new SettingSlider(left, top + ROW_SPACING, columnWidth, "Render distance", 8, 1024, 8, renderDistance, true,
                value -> String.format(Locale.ROOT, "%d blocks", (int) Math.round(value)), value -> renderDistance = (int) Math.round(value)));
        addOnOff(left, top + ROW_SPACING * 2, columnWidth, "Render through walls", renderThroughWalls, value -> renderThroughWalls = value);
        addOnOff(left, top + ROW_SPACING * 3, columnWidth, "Show outlines", showOutlines, value -> showOutlines = value);
        addOnOff(left, top + ROW_SPACING * 4, columnWidth, "Show completed outlines", showCompletedOutlines, value -> showCompletedOutlines = value);
        addOnOff(left, top + ROW_SPACING * 5, columnWidth, "Hide correct blocks", hideCorrectBlocks, value -> hideCorrectBlocks = value);
        // The option list always includes the current limit, and distinct plus sorted keep it in
        // order without a duplicate, so a saved 75,000 sits between 50,000 and 100,000. Zero is
        // labelled Unlimited.
        method_37063(class_5676.<Integer>method_32606(value -> class_2561.method_43470(formatRenderLimit(value)), maximumRenderedBlocks)
                .method_32620(Stream.of(0, 50_000, 100_000, 250_000, 500_000, 1_000_000, 2_000_000, maximumRenderedBlocks).distinct().sorted().toList())
                .method_32617(left, top + ROW_SPACING * 6, columnWidth, CONTROL_HEIGHT, class_2561.method_43470("Hologram render limit"), (button, value) -> maximumRenderedBlocks = value));
        // Logarithmic over 1..500,000 with 100-step rounding: the midpoint gives about 707, stored
        // as 700, while raw values below 50 round to 0 and are clamped back to 1.
        method_37063(new SettingSlider(left, top + ROW_SPACING * 7, columnWidth, "Comparisons per tick", 1, 500_000, 100, comparisonBudgetPerTick, true,
                BlueprintSettingsScreen::formatWholeNumber, value -> comparisonBudgetPerTick = (int) Math.round(value)));

        method_37063(new SettingSlider(right, top, columnWidth, "Nearby radius", 1, 1024, 1, nearbyModeRadius, true,
                value -> String.format(Locale.ROOT, "%d blocks", (int) Math.round(value)), value -> nearbyModeRadius = (int) Math.round(value)));
        addOnOff(right, top + ROW_SPACING, columnWidth, "HUD enabled", hudEnabled, value -> hudEnabled = value);
        method_37063(class_5676.<HudCorner>method_32606(BlueprintSettingsScreen::enumLabel, hudCorner)
                .method_32624(HudCorner.values()).method_32617(right, top + ROW_SPACING * 2, columnWidth, CONTROL_HEIGHT, class_2561.method_43470("HUD corner"), (button, value) -> hudCorner = value));
        method_37063(new SettingSlider(right, top + ROW_SPACING * 3, columnWidth, "HUD scale", 0.5, 3.0, 0.05, hudScale, false,
                value -> String.format(Locale.ROOT, "%.2fx", value), value -> hudScale = value));
        // This row is split in two: with a 184 px column each half is 90 px, leaving a 4 px gap
        // between the toggle and the ignored-properties button.
        int comparisonHalf = (columnWidth - 4) / 2;
        addOnOff(right, top + ROW_SPACING * 4, comparisonHalf, "Exact states", exactStateMatching, value -> exactStateMatching = value);
        // The count in this label is taken when the layout is built, summing the listed property
        // names over every key.
        method_37063(class_4185.method_46430(class_2561.method_43470("Ignored properties: " + ignoredPropertyCount()), button -> openIgnoredPropertiesEditor())
                .method_46434(right + comparisonHalf + 4, top + ROW_SPACING * 4, columnWidth - comparisonHalf - 4, CONTROL_HEIGHT).method_46431());
        method_37063(class_5676.<BlueprintDisplayMode>method_32606(BlueprintSettingsScreen::enumLabel, defaultDisplayMode)
                .method_32624(BlueprintDisplayMode.values()).method_32617(right, top + ROW_SPACING * 5, columnWidth, CONTROL_HEIGHT, class_2561.method_43470("Default display mode"), (button, value) -> defaultDisplayMode = value));
        addOnOff(right, top + ROW_SPACING * 6, columnWidth, "Autosave editor draft", autosaveEditorDraft, value -> autosaveEditorDraft = value);
        addOnOff(right, top + ROW_SPACING * 7, columnWidth, "Autosave placement", autosavePlacement, value -> autosavePlacement = value);

        int footerY = field_22790 - 27;
        int footerWidth = Math.min(330, contentWidth);
        int footerLeft = (field_22789 - footerWidth) / 2;
        int footerGap = 5;
        // Three equal buttons share at most 330 px with two 5 px gaps, giving (330-10)/3 = 106 px
        // each.
        int footerButtonWidth = (footerWidth - footerGap * 2) / 3;
        method_37063(class_4185.method_46430(class_2561.method_43470("Save"), button -> saveConfiguration())
                .method_46434(footerLeft, footerY, footerButtonWidth, CONTROL_HEIGHT).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Reset defaults"), button -> resetDefaults())
                .method_46434(footerLeft + footerButtonWidth + footerGap, footerY, footerButtonWidth, CONTROL_HEIGHT).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), button -> method_25419())
                .method_46434(footerLeft + (footerButtonWidth + footerGap) * 2, footerY, footerButtonWidth, CONTROL_HEIGHT).method_46431());
    }

    private void addOnOff(int x, int y, int controlWidth, String label, boolean initialValue, Consumer<Boolean> consumer) {
        // Toggle labelled with the given text; the consumer receives each new boolean as the
        // button flips.
        method_37063(class_5676.method_32614(initialValue).method_32617(x, y, controlWidth, CONTROL_HEIGHT, class_2561.method_43470(label), (button, value) -> consumer.accept(value)));
    }

    private void saveConfiguration() {
        try {
            // An IllegalArgumentException from building or saving reaches the first outer catch,
            // and an IOException from saving reaches the second; in both cases baseline keeps its
            // old value.
            BlueprintConfig updated = createValidatedConfiguration();
            configManager.save(updated);
            // baseline moves only after the write returns, so later saves copy the hidden limits
            // from the persisted config.
            baseline = updated;
            try {
                savedCallback.accept(updated);
                setSuccess("Settings saved.");
            } catch (RuntimeException callbackFailure) {
                setError("Settings were saved, but live application failed: " + readableMessage(callbackFailure));
            }
        } catch (IllegalArgumentException validationFailure) {
            setError("Invalid setting: " + readableMessage(validationFailure));
        } catch (IOException writeFailure) {
            setError("Could not save settings: " + readableMessage(writeFailure));
        }
    }

    private BlueprintConfig createValidatedConfiguration() {
        // Positional arguments must follow the BlueprintConfig constructor: seventeen edited
        // values, with defaultDisplayMode after the two autosave flags, then eight limits copied
        // unchanged from baseline.
        return new BlueprintConfig(hologramOpacity, renderDistance, renderThroughWalls, showOutlines, showCompletedOutlines,
                hideCorrectBlocks, maximumRenderedBlocks, comparisonBudgetPerTick, nearbyModeRadius, hudEnabled, hudCorner, hudScale,
                exactStateMatching, ignoredProperties, autosaveEditorDraft, autosavePlacement, defaultDisplayMode,
                baseline.maximumSourceSizeBytes(), baseline.maximumCommandCount(), baseline.maximumExpandedBlockCount(),
                baseline.minimumCoordinate(), baseline.maximumCoordinate(), baseline.maximumIdentifierLength(),
                baseline.maximumStringLength(), baseline.maximumDiagnosticsDisplayed());
    }

    private void resetDefaults() {
        // Replacing baseline as well means the next Save also restores the default size and
        // coordinate limits; nothing is written until Save.
        baseline = BlueprintConfig.DEFAULT;
        applyConfiguration(BlueprintConfig.DEFAULT);
        setSuccess("Defaults loaded. Choose Save to persist them.");
        // The fields are refreshed before method_41843 is called, so anything it builds from them
        // sees the defaults.
        method_41843();
    }

    private void applyConfiguration(BlueprintConfig config) {
        hologramOpacity = config.hologramOpacity();
        renderDistance = config.renderDistance();
        renderThroughWalls = config.renderThroughWalls();
        showOutlines = config.showOutlines();
        showCompletedOutlines = config.showCompletedOutlines();
        hideCorrectBlocks = config.hideCorrectBlocks();
        maximumRenderedBlocks = config.maximumRenderedBlocks();
        comparisonBudgetPerTick = config.comparisonBudgetPerTick();
        nearbyModeRadius = config.nearbyModeRadius();
        hudEnabled = config.hudEnabled();
        hudCorner = config.hudCorner();
        hudScale = config.hudScale();
        exactStateMatching = config.exactStateMatching();
        ignoredProperties = config.ignoredProperties();
        defaultDisplayMode = config.defaultDisplayMode();
        autosaveEditorDraft = config.autosaveEditorDraft();
        autosavePlacement = config.autosavePlacement();
    }

    private void openIgnoredPropertiesEditor() {
        // This screen is passed as the editor's first argument; the callback swaps in the parsed
        // map, which stays unsaved until Save.
        field_22787.method_1507(new BlueprintIgnoredPropertiesScreen(this, ignoredProperties, parsed -> {
            ignoredProperties = parsed;
            setSuccess("Ignored comparison properties updated. Choose Save to persist them.");
        }));
    }

    private int ignoredPropertyCount() {
        return ignoredProperties.values().stream().mapToInt(List::size).sum();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFFFF);
        int contentWidth = Math.min(620, Math.max(280, field_22789 - 24));
        int left = (field_22789 - contentWidth) / 2;
        int gap = 8;
        int columnWidth = (contentWidth - gap) / 2;
        int right = left + columnWidth + gap;
        // A non-empty status takes the headings' row at y = 25, red for errors and green
        // otherwise.
        if (status.getString().isEmpty()) {
            graphics.method_27534(field_22793, class_2561.method_43470("Rendering & scanning"), left + columnWidth / 2, 25, 0xFFB8D8FF);
            graphics.method_27534(field_22793, class_2561.method_43470("Guidance & HUD"), right + columnWidth / 2, 25, 0xFFB8D8FF);
        } else {
            graphics.method_27534(field_22793, status, field_22789 / 2, 25, statusIsError ? 0xFFFF6060 : 0xFF80E080);
        }
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private void setSuccess(String message) { status = class_2561.method_43470(message); statusIsError = false; }
    private void setError(String message) { status = class_2561.method_43470(message); statusIsError = true; }

    /**
     * Turns a constant name into spaced title case, so SOME_VALUE becomes Some Value.
     */
    private static class_2561 enumLabel(Enum<?> value) {
        String[] words = value.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder label = new StringBuilder();
        for (String word : words) {
            if (!label.isEmpty()) label.append(' ');
            label.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return class_2561.method_43470(label.toString());
    }

    /**
     * Rounds and groups digits, so 500000.0 shows as 500,000.
     */
    private static String formatWholeNumber(double value) { return String.format(Locale.ROOT, "%,d", (int) Math.round(value)); }
    private static String formatRenderLimit(int value) { return value == 0 ? "Unlimited" : String.format(Locale.ROOT, "%,d blocks", value); }
    /**
     * Falls back to the exception's simple class name when the message is null or blank, so a
     * status never ends at the colon.
     */
    private static String readableMessage(Throwable throwable) { String message = throwable.getMessage(); return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message; }

    /** Slider whose public semantics are arbitrary domain values rather than normalized percentages. */
    @Environment(EnvType.CLIENT)
    private static final class SettingSlider extends class_357 {
        private final String label;
        private final double minimum;
        private final double maximum;
        private final double step;
        private final boolean logarithmic;
        private final DoubleFunction<String> formatter;
        private final DoubleConsumer consumer;
        /**
         * Current value in setting units, quantized and within minimum..maximum; the label and the
         * consumer use this value, not the slider position.
         */
        private double settingValue;

        private SettingSlider(int x, int y, int width, String label, double minimum, double maximum, double step, double initialValue,
                              boolean logarithmic, DoubleFunction<String> formatter, DoubleConsumer consumer) {
            // The superclass gets the unquantized position while settingValue is quantized, so a
            // stored render distance of 100 shows 104 blocks (100/8 = 12.5 rounds to 13) until the
            // slider moves, and the consumer is not called from here.
            super(x, y, width, CONTROL_HEIGHT, class_2561.method_43473(), normalize(initialValue, minimum, maximum, logarithmic));
            this.label = label; this.minimum = minimum; this.maximum = maximum; this.step = step; this.logarithmic = logarithmic;
            this.formatter = formatter; this.consumer = consumer; this.settingValue = quantize(initialValue, minimum, maximum, step);
            // Builds the first label, because the superclass was given an empty one.
            method_25346();
        }

        @Override protected void method_25346() { method_25355(class_2561.method_43470(label + ": " + formatter.apply(settingValue))); }

        @Override
        protected void method_25344() {
            // field_22753 is read as the 0..1 position and mapped back into setting units before
            // quantizing.
            double raw = denormalize(field_22753, minimum, maximum, logarithmic);
            settingValue = quantize(raw, minimum, maximum, step);
            consumer.accept(settingValue);
        }

        private static double normalize(double value, double minimum, double maximum, boolean logarithmic) {
            double clamped = class_3532.method_15350(value, minimum, maximum);
            // Logarithmic mode needs a positive minimum, and both logarithmic sliders here use 8
            // or 1. Linear example: an opacity of 0.5 maps to (0.5-0.05)/0.95 ≈ 0.474.
            return logarithmic ? Math.log(clamped / minimum) / Math.log(maximum / minimum) : (clamped - minimum) / (maximum - minimum);
        }

        private static double denormalize(double normalized, double minimum, double maximum, boolean logarithmic) {
            // Inverse of normalize: a position of 0.3 on the opacity slider gives 0.05 + 0.3 ×
            // 0.95 = 0.335, which then quantizes to 0.35.
            return logarithmic ? minimum * Math.pow(maximum / minimum, normalized) : minimum + normalized * (maximum - minimum);
        }

        private static double quantize(double value, double minimum, double maximum, double step) {
            // The clamp after rounding matters: on the comparisons slider a raw 40 rounds to 0,
            // below the minimum, and comes back as 1. A non-positive step skips rounding.
            double stepped = step > 0 ? Math.round(value / step) * step : value;
            return class_3532.method_15350(stepped, minimum, maximum);
        }
    }
}
