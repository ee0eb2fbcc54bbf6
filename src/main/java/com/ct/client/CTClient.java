/*
 * A Swing desktop launcher that lets the user choose a game version or an installed loader
 * profile, sign in with Microsoft or an offline name, install the game files and start the game as
 * a child process. Button handlers read the form on the event thread and hand the slow work to
 * runTask, which marks the launcher busy and runs one task at a time on a single daemon worker
 * thread. Each task posts its results (account, installation, running process) back through
 * SwingUtilities.invokeLater, so those fields and busy are written only on the event thread. After
 * each such change, updateControls recomputes which controls are enabled from busy, account and
 * gameProcess. Values edited in the form are saved through ClientSettings when a task uses them.
 */
package com.ct.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Native desktop launcher with CT Loader's branding and launch workflow. */
public final class CTClient {
    /**
     * Shown in the window title and the header pill, and passed to GameLauncher when the game is
     * launched.
     */
    private static final String CT_VERSION = "2.2.0.1";
    /**
     * Upper bound on the console's text length; appendConsole drops the oldest characters once it
     * is exceeded.
     */
    private static final int CONSOLE_CHARACTER_LIMIT = 200_000;

    private final ClientSettings settings;
    /**
     * Having one thread means tasks run strictly one after another, and the busy flag keeps more
     * than one from being submitted. The daemon flag stops the worker from keeping the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ct-client-worker");
        thread.setDaemon(true);
        return thread;
    });
    private final JLabel accountLabel = UiKit.label("Not signed in");
    private final JLabel statusLabel = UiKit.muted("Ready.");
    private final JTextField clientIdField = UiKit.field(24);
    private final JTextField offlineNameField = UiKit.field(18);
    private final JTextField gameDirectoryField = UiKit.field(24);
    private final JTextField javaExecutableField = UiKit.field(24);
    private final JTextField widthField = UiKit.field(4);
    private final JTextField heightField = UiKit.field(4);
    /**
     * Values are in MB: 2048 by default, limited to 1024–65536 in steps of 512.
     * applySettingsToInterface replaces the default with the saved value.
     */
    private final JSpinner minimumMemory = UiKit.spinner(new SpinnerNumberModel(2048, 1024, 65536, 512));
    private final JSpinner maximumMemory = UiKit.spinner(new SpinnerNumberModel(4096, 1024, 65536, 512));
    private final JCheckBox customResolution = UiKit.checkBox("Custom resolution");
    private final JCheckBox recommendedFlags = UiKit.checkBox("Apply the recommended JVM flags from Mojang");
    private final JComboBox<String> versionProfile = UiKit.comboBox();
    private final JProgressBar progressBar = UiKit.progressBar();
    private final JTextArea console = UiKit.consoleArea();
    private final JButton signInButton = UiKit.button("Sign in with Microsoft", UiKit.Kind.SECONDARY);
    private final JButton offlineButton = UiKit.button("Use offline profile", UiKit.Kind.GHOST);
    private final JButton installButton = UiKit.button("Install / Verify", UiKit.Kind.SECONDARY, 40);
    private final JButton launchButton = UiKit.button("Launch selected version", UiKit.Kind.PRIMARY, 40);
    private final JButton refreshProfilesButton = UiKit.button("Refresh versions", UiKit.Kind.SECONDARY);

    private JFrame window;
    private Image brandImage;
    /**
     * Stays null until a Microsoft sign-in or an offline profile succeeds; launch refuses to start
     * without it.
     */
    private Account account;
    /**
     * Set by install, launch and refresh. After a refresh it is null when the latest release is
     * not installed locally.
     */
    private MinecraftInstaller.Installation installation;
    /**
     * Set once launch succeeds and cleared by the monitor thread after the game exits. While it is
     * non-null, sign-in and install stay disabled.
     */
    private Process gameProcess;
    /**
     * True while a task is running; runTask and refreshMinecraftVersions return early while it is
     * set.
     */
    private boolean busy;

    public CTClient(ClientSettings settings) {
        this.settings = settings;
    }

    public static void main(String[] args) {
        try {
            // Uses the platform's native look when possible; any failure leaves Swing's default
            // look in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
            // Swing keeps its cross-platform look and feel.
        }
        ClientSettings settings;
        try {
            settings = new ClientSettings();
        } catch (IOException exception) {
            // Without settings there is nothing to build the form from, so startup stops here and
            // no window is created.
            JOptionPane.showMessageDialog(null,
                    "CT Client could not read its settings: " + exception.getMessage(),
                    "CT Client", JOptionPane.ERROR_MESSAGE);
            return;
        }
        CTClient client = new CTClient(settings);
        // The window is built on the event thread, as Swing requires.
        SwingUtilities.invokeLater(client::show);
    }

    private void show() {
        window = new JFrame("CT Loader " + CT_VERSION);
        // Closing is routed through closeWindow so the user can be asked before leaving while the
        // game is still running.
        window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                closeWindow();
            }
        });
        List<Image> icons = loadIcons();
        if (!icons.isEmpty()) window.setIconImages(icons);
        // Must run before createHeader, because createBrand reads brandImage. It is null when no
        // icon could be decoded.
        brandImage = pickBrandImage(icons);

        JPanel content = new JPanel(new BorderLayout(0, 14));
        content.setBackground(Theme.BACKGROUND);
        content.setBorder(new EmptyBorder(18, 20, 18, 20));
        content.add(createHeader(), BorderLayout.NORTH);
        content.add(createBody(), BorderLayout.CENTER);
        content.add(createFooter(), BorderLayout.SOUTH);
        // Runs after the panels exist, so the saved settings land in the fields created above.
        applySettingsToInterface();
        window.setContentPane(content);
        window.setMinimumSize(new Dimension(860, 620));
        window.pack();
        window.setSize(940, 720);
        window.setLocationRelativeTo(null);
        window.setVisible(true);
        // The controls only take their real enabled state here, once the window is shown.
        updateControls();
        // Starts the first background task, which fills the version list.
        refreshMinecraftVersions();
    }

    private JPanel createHeader() {
        JPanel header = new JPanel(new BorderLayout(18, 0));
        header.setOpaque(false);
        header.add(createBrand(), BorderLayout.WEST);
        header.add(createAccountPanel(), BorderLayout.EAST);
        return header;
    }

    private JPanel createBrand() {
        JPanel brand = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        brand.setOpaque(false);
        brand.add(new JLabel(new UiKit.BrandIcon(brandImage)));
        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        JPanel titleRow = UiKit.row(8);
        titleRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel name = new JLabel("CT Loader");
        name.setFont(Theme.uiBold(20));
        name.setForeground(Theme.TEXT);
        titleRow.add(name);
        titleRow.add(UiKit.pill("v" + CT_VERSION));
        JLabel caption = new JLabel("MINECRAFT JAVA / MOD SYSTEM");
        caption.setFont(Theme.mono(10));
        caption.setForeground(Theme.TEXT_MUTED);
        caption.setAlignmentX(Component.LEFT_ALIGNMENT);
        text.add(titleRow);
        text.add(Box.createVerticalStrut(4));
        text.add(caption);
        brand.add(text);
        return brand;
    }

    private JPanel createAccountPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.setOpaque(false);
        JLabel caption = UiKit.caption("Account");
        caption.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(caption, BorderLayout.NORTH);
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        row.setOpaque(false);
        accountLabel.setFont(Theme.ui(13));
        accountLabel.setForeground(Theme.TEXT);
        // createAccountPanel runs once per window, so each button gets exactly one listener.
        signInButton.addActionListener(event -> signIn());
        offlineButton.addActionListener(event -> useOfflineProfile());
        row.add(accountLabel);
        row.add(signInButton);
        row.add(offlineButton);
        panel.add(row, BorderLayout.CENTER);
        return panel;
    }

    private JPanel createBody() {
        JPanel body = new JPanel(new BorderLayout(0, 14));
        body.setOpaque(false);
        body.add(createSettingsPanel(), BorderLayout.NORTH);
        body.add(createConsolePanel(), BorderLayout.CENTER);
        return body;
    }

    /**
     * Builds a two-column grid with four rows. Cells in the left column carry a 14-pixel right
     * inset to form the gap between columns, and every row except the last carries a 14-pixel
     * bottom inset.
     */
    private JPanel createSettingsPanel() {
        JPanel card = UiKit.card("Settings");
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setOpaque(false);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weightx = 1;
        constraints.gridy = 0;

        constraints.gridx = 0;
        constraints.insets = new Insets(0, 0, 14, 14);
        grid.add(UiKit.labeled("Minecraft profile", createProfileRow()), constraints);

        constraints.gridx = 1;
        constraints.insets = new Insets(0, 0, 14, 0);
        grid.add(UiKit.labeled("Memory", createMemoryRow()), constraints);

        constraints.gridy = 1;
        constraints.gridx = 0;
        constraints.insets = new Insets(0, 0, 14, 14);
        grid.add(UiKit.labeled("Game directory",
                withBrowseButton(gameDirectoryField, true)), constraints);

        constraints.gridx = 1;
        constraints.insets = new Insets(0, 0, 14, 0);
        grid.add(UiKit.labeled("Window size", createResolutionRow()), constraints);

        constraints.gridy = 2;
        constraints.gridx = 0;
        constraints.insets = new Insets(0, 0, 14, 14);
        grid.add(UiKit.labeled("Offline profile name", offlineNameField), constraints);

        constraints.gridx = 1;
        constraints.insets = new Insets(0, 0, 14, 0);
        grid.add(UiKit.labeled("Microsoft application client ID", clientIdField), constraints);

        constraints.gridy = 3;
        constraints.gridx = 0;
        constraints.insets = new Insets(0, 0, 0, 14);
        grid.add(UiKit.labeled("Java executable override",
                withBrowseButton(javaExecutableField, false)), constraints);

        constraints.gridx = 1;
        constraints.insets = new Insets(0, 0, 0, 0);
        grid.add(UiKit.labeled("JVM flags", recommendedFlags), constraints);
        card.add(grid, BorderLayout.CENTER);
        return card;
    }

    private JPanel createProfileRow() {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        // Being editable lets the user type a version id that is not in the list; selectedVersion
        // reads whatever text is there.
        versionProfile.setEditable(true);
        refreshProfilesButton.setToolTipText("Reload the official version list and installed loader profiles");
        refreshProfilesButton.addActionListener(event -> refreshMinecraftVersions());
        row.add(versionProfile, BorderLayout.CENTER);
        row.add(refreshProfilesButton, BorderLayout.EAST);
        return row;
    }

    private JPanel createMemoryRow() {
        JPanel row = UiKit.row(8);
        row.add(minimumMemory);
        row.add(UiKit.muted("MB min"));
        row.add(Box.createHorizontalStrut(6));
        row.add(maximumMemory);
        row.add(UiKit.muted("MB max"));
        return row;
    }

    private JPanel createResolutionRow() {
        JPanel row = UiKit.row(8);
        // The listener keeps the width and height fields enabled only while the checkbox is
        // ticked.
        customResolution.addActionListener(event -> updateResolutionFields());
        row.add(customResolution);
        row.add(widthField);
        row.add(UiKit.muted("x"));
        row.add(heightField);
        return row;
    }

    /**
     * Wraps a text field with a Browse button that opens a chooser for directories (the game
     * folder) or for .exe files (the Java override). The chosen absolute path is written back into
     * the field.
     */
    private JPanel withBrowseButton(JTextField field, boolean directoriesOnly) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        JButton browse = UiKit.button("Browse", UiKit.Kind.SECONDARY);
        browse.addActionListener(event -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(directoriesOnly
                    ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
            if (!directoriesOnly) {
                chooser.setFileFilter(new FileNameExtensionFilter("Java executable", "exe"));
            }
            // A blank field opens the chooser without a preselection, and a path that does not
            // exist is ignored for the same purpose.
            Path current = field.getText().isBlank() ? null : Path.of(field.getText().trim());
            if (current != null && Files.exists(current)) chooser.setSelectedFile(current.toFile());
            if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
                field.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        row.add(field, BorderLayout.CENTER);
        row.add(browse, BorderLayout.EAST);
        return row;
    }

    private JPanel createConsolePanel() {
        JPanel card = UiKit.card("Launcher output");
        JScrollPane scroll = UiKit.consoleScroll(console);
        card.add(scroll, BorderLayout.CENTER);
        return card;
    }

    private JPanel createFooter() {
        JPanel footer = new JPanel(new BorderLayout(0, 12));
        footer.setOpaque(false);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        actions.setOpaque(false);
        installButton.addActionListener(event -> install());
        launchButton.addActionListener(event -> launch());
        actions.add(installButton);
        actions.add(launchButton);

        progressBar.setPreferredSize(new Dimension(240, 8));
        statusLabel.setFont(Theme.ui(12));
        JPanel state = new JPanel(new BorderLayout(14, 0));
        state.setOpaque(false);
        state.add(UiKit.center(progressBar), BorderLayout.WEST);
        state.add(statusLabel, BorderLayout.CENTER);

        footer.add(actions, BorderLayout.NORTH);
        footer.add(state, BorderLayout.SOUTH);
        return footer;
    }

    private void applySettingsToInterface() {
        clientIdField.setText(settings.microsoftClientId());
        offlineNameField.setText(settings.offlinePlayerName());
        gameDirectoryField.setText(settings.gameDirectory().toString());
        Path javaExecutable = settings.javaExecutable();
        javaExecutableField.setText(javaExecutable == null ? "" : javaExecutable.toString());
        LaunchOptions options = settings.launchOptions();
        minimumMemory.setValue(options.minimumMemoryMb());
        maximumMemory.setValue(options.maximumMemoryMb());
        customResolution.setSelected(options.customResolution());
        widthField.setText(Integer.toString(options.width()));
        heightField.setText(Integer.toString(options.height()));
        recommendedFlags.setSelected(options.recommendedJvmFlags());
        // Calling setSelected does not fire action listeners, so the enabled state of the size
        // fields is synced here explicitly.
        updateResolutionFields();
    }

    private void updateResolutionFields() {
        boolean enabled = customResolution.isSelected();
        widthField.setEnabled(enabled);
        heightField.setEnabled(enabled);
    }

    /**
     * The client ID is read on the event thread before the task starts. The account is only
     * replaced after sign-in succeeds.
     */
    private void signIn() {
        String clientId = clientIdField.getText().trim();
        runTask("Signing in with Microsoft...", () -> {
            // The ID is saved before the sign-in attempt, so it is kept even if signing in fails.
            settings.setMicrosoftClientId(clientId);
            Account signedIn = new MicrosoftAuthenticator().signIn(clientId, this::setStatus);
            // The account and its label are updated on the event thread. updateControls then
            // enables Launch.
            SwingUtilities.invokeLater(() -> {
                account = signedIn;
                accountLabel.setText(signedIn.label());
                updateControls();
            });
        });
    }

    /**
     * Runs directly on the event thread with no background task. Account.offline may reject the
     * name with IllegalArgumentException, and saving it may throw IOException; both end in report,
     * leaving the previous account in place.
     */
    private void useOfflineProfile() {
        try {
            Account offline = Account.offline(offlineNameField.getText());
            // Saves the name as returned by the offline account rather than the raw field text.
            settings.setOfflinePlayerName(offline.name());
            account = offline;
            accountLabel.setText(offline.label());
            appendConsole("Offline profile selected: " + offline.name() + " (" + offline.uuid() + ")");
            appendConsole("Offline profiles cannot join online-mode servers.");
            updateControls();
        } catch (IllegalArgumentException | IOException exception) {
            report(exception);
        }
    }

    /**
     * Installs or checks the selected game version. When the selection is an installed loader
     * profile, its parent game version is installed instead, because the profile itself is not
     * part of the version catalog.
     */
    private void install() {
        String selectedVersion = selectedVersion();
        runTask("Installing Minecraft " + selectedVersion + "...", () -> {
            MinecraftInstaller installer = installer();
            List<String> loaderProfiles = installer.installedModLoaderProfiles();
            String gameVersion = loaderProfiles.contains(selectedVersion)
                    ? installer.profileParent(selectedVersion) : selectedVersion;
            MinecraftInstaller.Installation installed = installer.install(gameVersion, this::setStatus);
            SwingUtilities.invokeLater(() -> {
                installation = installed;
                appendConsole("Minecraft " + installed.versionId() + " is installed in "
                        + installed.gameDirectory());
                appendConsole("Java runtime: " + installed.runtimeExecutable());
                updateControls();
            });
        });
    }

    /**
     * Requires an account. It then resolves which profile to start, installs anything that is
     * missing, applies the Java override, and starts the game, recording the process for
     * monitoring.
     */
    private void launch() {
        if (account == null) {
            report(new IllegalStateException("Sign in with Microsoft or select the offline profile before launching."));
            return;
        }
        String requestedProfile = selectedVersion();
        // The launch settings are read on the event thread and saved by the task, so what the user
        // changed is what the game starts with.
        int minimumMb = (Integer) minimumMemory.getValue();
        int maximumMb = (Integer) maximumMemory.getValue();
        boolean resolution = customResolution.isSelected();
        String width = widthField.getText().trim();
        String height = heightField.getText().trim();
        boolean flags = recommendedFlags.isSelected();
        String javaExecutable = javaExecutableField.getText().trim();
        // The width and height strings are parsed inside the task, so a bad number surfaces as an
        // IOException reported by runTask, before anything is installed.
        runTask("Preparing to launch Minecraft profile " + requestedProfile + "...", () -> {
            settings.setLaunchOptions(new LaunchOptions(minimumMb, maximumMb, resolution,
                    parseSize("width", width), parseSize("height", height), flags));
            settings.setJavaExecutable(javaExecutable.isEmpty() ? null : Path.of(javaExecutable));
            MinecraftInstaller installer = installer();
            List<String> loaderProfiles = installer.installedModLoaderProfiles();
            // When Fabric mods are present, this can replace a plain game version with its single
            // matching Fabric profile.
            String profileId = resolveLaunchProfileId(installer, requestedProfile, loaderProfiles);
            MinecraftInstaller.Installation current;
            // A plain game version uses the existing install when there is one and installs it
            // otherwise. A loader profile first needs its parent version installed and is then
            // loaded as a mod loader installation.
            if (!loaderProfiles.contains(profileId)) {
                current = installer.existing(profileId);
                if (current == null) {
                    appendConsole("Minecraft " + profileId + " is not installed yet. Installing it now.");
                    current = installer.install(profileId, this::setStatus);
                }
            } else {
                String parentVersion = installer.profileParent(profileId);
                if (installer.existing(parentVersion) == null) {
                    appendConsole("Installing Minecraft " + parentVersion + ", required by " + profileId + ".");
                    installer.install(parentVersion, this::setStatus);
                }
                current = installer.existingModLoaderProfile(profileId);
            }
            // The override is re-read from the settings saved just above. It must be executable,
            // or the launch stops with an IOException before the game starts.
            Path override = settings.javaExecutable();
            if (override != null) {
                if (!Files.isExecutable(override)) {
                    throw new IOException("The configured Java executable is not runnable: " + override);
                }
                current = current.withRuntimeExecutable(override);
            }
            LaunchOptions options = settings.launchOptions();
            GameLauncher launcher = new GameLauncher(installer.gameDirectory(), CT_VERSION);
            // The command is built here only to be logged, with the access token masked;
            // launcher.launch below starts the game.
            List<String> command = launcher.buildCommand(current, account, options);
            appendConsole("Command: " + redacted(command, account));
            // An effectively final copy is needed so the event-thread lambda can capture the
            // installation.
            MinecraftInstaller.Installation resolved = current;
            Process process = launcher.launch(resolved, account, options, this::appendConsole);
            SwingUtilities.invokeLater(() -> {
                installation = resolved;
                gameProcess = process;
                appendConsole("Minecraft profile " + profileId + " started as " + account.label() + ".");
                updateControls();
                // Watching starts only after gameProcess is set, so the exit handler always clears
                // a value that is already in place.
                monitor(process);
            });
        });
    }

    /**
     * Parses a window dimension. For example, "1280" becomes 1280, while "" or "12.5" becomes an
     * IOException naming the field, which runTask then shows to the user.
     */
    private static int parseSize(String name, String value) throws IOException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw new IOException("The window " + name + " must be a whole number of pixels.", exception);
        }
    }

    /** Fabric requires its loader profile; a Minecraft-only JAR cannot load mods. */
    static String resolveLaunchProfileId(MinecraftInstaller installer, String selectedProfile,
            List<String> loaderProfiles) throws IOException {
        // A selected loader profile is kept as is. Without Fabric mods, a plain version is kept as
        // well, so the Fabric lookup below only runs for a plain version with Fabric mods present.
        if (loaderProfiles.contains(selectedProfile) || !installer.hasFabricMods()) {
            return selectedProfile;
        }
        // Finds the Fabric profiles installed for this game version. Zero or several matches stop
        // the launch with an explanation.
        List<String> matchingProfiles = installer.installedFabricProfiles(selectedProfile);
        if (matchingProfiles.isEmpty()) {
            throw new IOException("Fabric mod JARs were found in the mods folder, but no Fabric Loader profile is installed for Minecraft "
                    + selectedProfile + ". Install Fabric Loader into this game directory and click Refresh versions. "
                    + "Select Minecraft " + selectedProfile + " to use the sole matching profile, or choose a Fabric profile explicitly if multiple profiles match.");
        }
        if (matchingProfiles.size() > 1) {
            throw new IOException("Multiple Fabric Loader profiles are installed for Minecraft "
                    + selectedProfile + ". Select a Fabric profile explicitly.");
        }
        // Exactly one profile matches here, so it is launched in place of the plain version.
        return matchingProfiles.get(0);
    }

    /**
     * Waits for the game on a separate daemon thread, so the worker stays free for other tasks
     * while the game runs.
     */
    private void monitor(Process process) {
        Thread monitor = new Thread(() -> {
            int exitCode;
            try {
                // Blocks until the game process ends.
                exitCode = process.waitFor();
            } catch (InterruptedException exception) {
                // Restores the interrupt flag and ends the thread without posting an exit message.
                Thread.currentThread().interrupt();
                return;
            }
            // The exit code is reported, and gameProcess is cleared on the event thread, so Sign
            // in, Install and the offline button become usable again.
            SwingUtilities.invokeLater(() -> {
                gameProcess = null;
                appendConsole("Minecraft exited with code " + exitCode + ".");
                setStatus("Minecraft exited with code " + exitCode + ".");
                updateControls();
            });
        }, "ct-client-game-monitor");
        monitor.setDaemon(true);
        monitor.start();
    }

    /**
     * Joins the command into one string for the console and replaces each occurrence of the
     * account's access token with ***.
     */
    private static String redacted(List<String> command, Account account) {
        String joined = String.join(" ", command);
        // An empty token is skipped because String.replace with an empty target would insert ***
        // between every character.
        if (!account.accessToken().isEmpty()) joined = joined.replace(account.accessToken(), "***");
        return joined;
    }

    /**
     * Each call creates a new installer for the directory currently typed in the form and saves
     * that directory. For example, "games/../mc" becomes the absolute path of "mc" under the
     * working directory.
     */
    private MinecraftInstaller installer() throws IOException {
        Path gameDirectory = Path.of(gameDirectoryField.getText().trim())
                .toAbsolutePath().normalize();
        settings.setGameDirectory(gameDirectory);
        return new MinecraftInstaller(gameDirectory);
    }

    /**
     * An empty or blank selection falls back to "latest", so install and launch always get a
     * non-empty id.
     */
    private String selectedVersion() {
        Object selected = versionProfile.getSelectedItem();
        return selected == null || selected.toString().isBlank()
                ? "latest" : selected.toString().trim();
    }

    /**
     * Reloads the official version list and the locally installed loader profiles into the combo
     * box, keeping the user's selection when it still exists.
     */
    private void refreshMinecraftVersions() {
        // Returns before the selection is read, because runTask would drop the request anyway
        // while busy.
        if (busy) return;
        // Captured before the task runs, because removeAllItems below clears the combo box's
        // selection.
        String previousSelection = selectedVersion();
        runTask("Loading official Minecraft versions...", () -> {
            MinecraftInstaller installer = installer();
            MinecraftInstaller.VersionCatalog catalog = installer.versionCatalog();
            List<String> loaderProfiles = installer.installedModLoaderProfiles();
            MinecraftInstaller.Installation latest = installer.existing(catalog.latestRelease());
            SwingUtilities.invokeLater(() -> {
                versionProfile.removeAllItems();
                catalog.versionIds().forEach(versionProfile::addItem);
                // Loader profiles are appended after the official ids, skipping any id that is
                // already present, so each id appears once.
                loaderProfiles.stream()
                        .filter(profile -> !catalog.versionIds().contains(profile))
                        .forEach(versionProfile::addItem);
                // Keeps the earlier selection when it is still offered. Otherwise it selects the
                // latest release, for example after switching to a game directory without that
                // profile.
                String selection = catalog.versionIds().contains(previousSelection)
                        || loaderProfiles.contains(previousSelection)
                        ? previousSelection : catalog.latestRelease();
                versionProfile.setSelectedItem(selection);
                installation = latest;
                appendConsole("Loaded " + catalog.versionIds().size()
                        + " official Minecraft versions and "
                        + loaderProfiles.size() + " installed loader profile(s).");
            });
        });
    }

    /**
     * Ignores the request while another task is running. Otherwise it marks the launcher busy and
     * runs the task on the worker thread. Busy is cleared on the event thread when the task
     * finishes, whether it succeeded or threw.
     */
    private void runTask(String description, Task task) {
        if (busy) return;
        setBusy(true, description);
        worker.submit(() -> {
            try {
                task.run();
                SwingUtilities.invokeLater(() -> setBusy(false, null));
            } catch (Exception exception) {
                SwingUtilities.invokeLater(() -> {
                    setBusy(false, null);
                    report(exception);
                });
            }
        });
    }

    /**
     * Toggles the indeterminate progress bar along with the flag. A null description leaves the
     * status text unchanged, so an error message written by report stays visible.
     */
    private void setBusy(boolean value, String description) {
        busy = value;
        progressBar.setIndeterminate(value);
        if (description != null) setStatus(description);
        updateControls();
    }

    private void updateControls() {
        boolean idle = !busy;
        // gameProcess alone only says a launch happened; isAlive also tells whether the game is
        // still running.
        boolean gameRunning = gameProcess != null && gameProcess.isAlive();
        // Sign-in, offline and install stay disabled until the monitor clears gameProcess, even if
        // the process has already ended. Launch, the version list and Refresh only check whether
        // it is still alive.
        signInButton.setEnabled(idle && gameProcess == null);
        offlineButton.setEnabled(idle && gameProcess == null);
        installButton.setEnabled(idle && gameProcess == null);
        launchButton.setEnabled(idle && account != null && !gameRunning);
        versionProfile.setEnabled(idle && !gameRunning);
        refreshProfilesButton.setEnabled(idle && !gameRunning);
        // These fields are read by running tasks, so they are locked while busy.
        clientIdField.setEnabled(idle);
        gameDirectoryField.setEnabled(idle);
        javaExecutableField.setEnabled(idle);
    }

    /**
     * Can be called from any thread, because the update is posted to the event thread; this is why
     * it can be passed as the progress callback to installer calls. It also resets the colour
     * after an error turned it coral.
     */
    private void setStatus(String message) {
        SwingUtilities.invokeLater(() -> {
            statusLabel.setForeground(Theme.TEXT_MUTED);
            statusLabel.setText(message);
        });
    }

    /**
     * Falls back to the exception's simple class name when there is no message. It logs the error,
     * colours the status label, and shows a modal dialog; the callers here run on the event
     * thread.
     */
    private void report(Throwable throwable) {
        String message = throwable.getMessage() == null
                ? throwable.getClass().getSimpleName() : throwable.getMessage();
        appendConsole("Error: " + message);
        SwingUtilities.invokeLater(() -> {
            statusLabel.setForeground(Theme.CORAL);
            statusLabel.setText(message);
        });
        JOptionPane.showMessageDialog(window, message, "CT Client", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Can be called from any thread. It appends the line on the event thread, then trims the
     * oldest text. For example, a length of 200,050 removes the first 50 characters.
     */
    private void appendConsole(String line) {
        SwingUtilities.invokeLater(() -> {
            console.append(line);
            console.append("\n");
            int length = console.getDocument().getLength();
            if (length > CONSOLE_CHARACTER_LIMIT) {
                console.replaceRange("", 0, length - CONSOLE_CHARACTER_LIMIT);
            }
            // Moving the caret to the end keeps the newest output in view.
            console.setCaretPosition(console.getDocument().getLength());
        });
    }

    /**
     * Asks for confirmation only while the game process is alive. Any answer other than Yes keeps
     * the launcher open.
     */
    private void closeWindow() {
        if (gameProcess != null && gameProcess.isAlive()) {
            int choice = JOptionPane.showConfirmDialog(window,
                    "Minecraft is still running. Close the launcher and leave the game running?",
                    "CT Client", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (choice != JOptionPane.YES_OPTION) return;
        }
        window.dispose();
        // Ends the JVM, including the daemon worker and monitor threads.
        System.exit(0);
    }

    /**
     * Reads the bundled favicon.ico and decodes each image listed in its directory. The image
     * count is read at offset 4, entries are 16 bytes each starting at offset 6, and each entry's
     * data size and data offset are read at +8 and +12.
     */
    private static List<Image> loadIcons() {
        try (InputStream resource = CTClient.class.getResourceAsStream("/favicon.ico")) {
            if (resource == null) return List.of();
            byte[] iconFile = resource.readAllBytes();
            // 22 bytes is the 6-byte header plus one 16-byte entry, the smallest file that can
            // hold an image.
            if (iconFile.length < 22) return List.of();
            int count = readLittleEndianShort(iconFile, 4);
            List<Image> images = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                int entry = 6 + index * 16;
                // Stops at a truncated directory instead of reading past the array.
                if (entry + 16 > iconFile.length) break;
                int imageSize = readLittleEndianInt(iconFile, entry + 8);
                int imageOffset = readLittleEndianInt(iconFile, entry + 12);
                // Skips an entry whose data would fall outside the file, so the stream below never
                // goes out of bounds.
                if (imageSize <= 0 || imageOffset < 0 || imageOffset + imageSize > iconFile.length) continue;
                Image image = ImageIO.read(new ByteArrayInputStream(iconFile, imageOffset, imageSize));
                // ImageIO returns null for data it cannot decode; such entries are dropped.
                if (image != null) images.add(image);
            }
            return images;
        } catch (IOException | RuntimeException exception) {
            return List.of();
        }
    }

    /**
     * Chooses the icon whose width is closest to 64 pixels, keeping the first one on ties. For
     * example, widths 16, 32, 48 and 256 give 48 (distance 16). Icons whose width is not yet known
     * (0 or less) are skipped, and null is returned when none qualify.
     */
    private static Image pickBrandImage(List<Image> icons) {
        Image best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Image icon : icons) {
            int width = icon.getWidth(null);
            if (width <= 0) continue;
            int distance = Math.abs(width - 64);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = icon;
            }
        }
        return best;
    }

    /**
     * Combines four bytes, lowest first. Masking with 0xFF stops sign extension: bytes 0x10 0x00
     * 0x00 0x00 give 16, and a byte of -1 contributes 255 rather than all ones.
     */
    private static int readLittleEndianInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF)
                | ((bytes[offset + 1] & 0xFF) << 8)
                | ((bytes[offset + 2] & 0xFF) << 16)
                | ((bytes[offset + 3] & 0xFF) << 24);
    }

    /**
     * Example: bytes 0x03 0x00 give 3.
     */
    private static int readLittleEndianShort(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }

    /**
     * Unlike Runnable, it may throw checked exceptions, which runTask catches and reports.
     */
    private interface Task { void run() throws Exception; }
}
