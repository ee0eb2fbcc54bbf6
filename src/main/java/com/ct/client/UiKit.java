/*
 * Builds each styled Swing component from Theme's fonts and colors, so callers get labels, inputs,
 * buttons and panels ready to place. The public factories route through four private helpers:
 * styled sets font and foreground, transparent turns off opacity, input adds the field background
 * and a padded outline, and outlined builds a line border around empty padding. styled,
 * transparent and input hand back the component they were given, so calls nest inside one another.
 * BrandIcon paints a fixed 44-pixel mark, either from an image or as a fallback tile.
 */
package com.ct.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;

/** Factories for the styled Swing components, so CTClient only arranges them. */
final class UiKit {
    /**
     * PRIMARY gives a coral fill with background-colored text and a coral outline. SECONDARY and
     * GHOST use the field color and normal text with a border-colored outline, and GHOST leaves
     * its content area unfilled.
     */
    enum Kind { PRIMARY, SECONDARY, GHOST }

    private UiKit() {
    }

    static JLabel label(String text) {
        return styled(new JLabel(text), Theme.ui(13), Theme.TEXT);
    }

    static JLabel muted(String text) {
        return styled(new JLabel(text), Theme.ui(12), Theme.TEXT_MUTED);
    }

    static JLabel caption(String text) {
        // text must not be null, since it is upper-cased before the label exists.
        return styled(new JLabel(text.toUpperCase()), Theme.mono(10), Theme.TEXT_MUTED);
    }

    static JTextField field(int columns) {
        JTextField field = new JTextField(columns);
        // Swing sets the caret color apart from the foreground, so input's text color does not
        // reach the caret.
        field.setCaretColor(Theme.TEXT);
        return input(field);
    }

    static JSpinner spinner(SpinnerNumberModel model) {
        JSpinner spinner = new JSpinner(model);
        // For the default editor, child 0 is its formatted text field, which is the box the user
        // actually sees. Styling that child rather than the spinner itself is what makes it look
        // like the other inputs.
        input((JComponent) spinner.getEditor().getComponent(0));
        return spinner;
    }

    static JCheckBox checkBox(String text) {
        // Made non-opaque so the card's surface color shows behind the box and its text.
        return transparent(styled(new JCheckBox(text), Theme.ui(12), Theme.TEXT));
    }

    static JComboBox<String> comboBox() {
        return styled(new JComboBox<>(), Theme.ui(13), Theme.TEXT);
    }

    static JProgressBar progressBar() {
        JProgressBar bar = new JProgressBar();
        bar.setForeground(Theme.CORAL);
        bar.setBackground(Theme.FIELD);
        // Without a painted border only the coral fill and the field-colored track show.
        bar.setBorderPainted(false);
        return bar;
    }

    static JTextArea consoleArea() {
        JTextArea area = styled(new JTextArea(), Theme.mono(12), Theme.TEXT);
        area.setEditable(false);
        // Long console lines wrap at the area's width instead of widening it inside the scroll
        // pane.
        area.setLineWrap(true);
        area.setBackground(Theme.FIELD);
        area.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        return area;
    }

    static JScrollPane consoleScroll(JTextArea area) {
        JScrollPane scroll = new JScrollPane(area);
        scroll.setBorder(BorderFactory.createLineBorder(Theme.BORDER));
        return scroll;
    }

    static JButton button(String text, Kind kind) {
        // Buttons default to 32 pixels tall.
        return button(text, kind, 32);
    }

    static JButton button(String text, Kind kind, int height) {
        JButton button = styled(new JButton(text), Theme.uiBold(12),
                kind == Kind.PRIMARY ? Theme.BACKGROUND : Theme.TEXT);
        button.setFocusPainted(false);
        button.setBackground(kind == Kind.PRIMARY ? Theme.CORAL : Theme.FIELD);
        // Ghost buttons show only their outline, so they read as the lesser choice beside another.
        button.setContentAreaFilled(kind != Kind.GHOST);
        button.setBorder(outlined(kind == Kind.PRIMARY ? Theme.CORAL : Theme.BORDER, 0, 14));
        // Keeps the width Swing computes from the text, the bold font and the 14-pixel side
        // padding, and fixes only the height. For example, button("Launch", PRIMARY, 40) is as
        // wide as its text needs and 40 pixels tall. This must run after setFont and setBorder,
        // because both feed into that width.
        button.setPreferredSize(new Dimension(button.getPreferredSize().width, height));
        return button;
    }

    static JPanel row(int gap) {
        // The gap applies only between items. The vertical gap is 0, so the row is exactly as tall
        // as its tallest child.
        return transparent(new JPanel(new FlowLayout(FlowLayout.LEFT, gap, 0)));
    }

    static JLabel pill(String text) {
        JLabel pill = styled(new JLabel(text), Theme.mono(10), Theme.CORAL);
        // 1 pixel above and below the text with 6 at each side keeps the pill tight around short
        // tags.
        pill.setBorder(outlined(Theme.CORAL, 1, 6));
        return pill;
    }

    static JPanel card(String title) {
        // The title sits at NORTH, which leaves CENTER and SOUTH free for the caller, 12 pixels
        // below the title.
        JPanel card = new JPanel(new BorderLayout(0, 12));
        card.setBackground(Theme.SURFACE);
        card.setBorder(outlined(Theme.BORDER, 14, 16));
        card.add(styled(new JLabel(title), Theme.uiBold(14), Theme.TEXT), BorderLayout.NORTH);
        return card;
    }

    static JPanel labeled(String caption, Component component) {
        // The upper-cased caption sits 6 pixels above the component, which fills the rest of the
        // panel.
        JPanel panel = transparent(new JPanel(new BorderLayout(0, 6)));
        panel.add(caption(caption), BorderLayout.NORTH);
        panel.add(component, BorderLayout.CENTER);
        return panel;
    }

    static JPanel center(Component component) {
        // A GridBagLayout holding one component without constraints keeps it at its preferred
        // size, centered in whatever space the panel gets.
        JPanel panel = transparent(new JPanel(new GridBagLayout()));
        panel.add(component);
        return panel;
    }

    private static <T extends JComponent> T styled(T component, Font font, Color foreground) {
        component.setFont(font);
        component.setForeground(foreground);
        return component;
    }

    private static <T extends JComponent> T transparent(T component) {
        component.setOpaque(false);
        return component;
    }

    private static <T extends JComponent> T input(T component) {
        component.setBackground(Theme.FIELD);
        component.setBorder(outlined(Theme.BORDER, 5, 8));
        return styled(component, Theme.ui(13), Theme.TEXT);
    }

    private static Border outlined(Color line, int vertical, int horizontal) {
        // The line is drawn outermost and the padding sits inside it. For example,
        // outlined(BORDER, 5, 8) gives a 1-pixel line, then 5 pixels above and below and 8 at the
        // sides.
        return BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(line),
                BorderFactory.createEmptyBorder(vertical, horizontal, vertical, horizontal));
    }

    /** The brand mark: the icon image when there is one, else a plain coral tile. */
    static final class BrandIcon implements Icon {
        /**
         * The width and height both report this size, whichever branch paints.
         */
        private static final int SIZE = 44;
        private final Image image;

        BrandIcon(Image image) {
            this.image = image;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            if (image != null) {
                // The image is scaled into the 44-pixel square whatever its own size.
                graphics.drawImage(image, x, y, SIZE, SIZE, null);
            } else {
                graphics.setColor(Theme.CORAL);
                // The rounded corners use a 12-pixel arc in both directions.
                graphics.fillRoundRect(x, y, SIZE, SIZE, 12, 12);
            }
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
