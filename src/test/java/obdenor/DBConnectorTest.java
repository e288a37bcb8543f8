/*
 * Tests the connection dialog against a live database server, reading the host, port, user and
 * password from the environment and a settings file at a fixed path. Before each test the settings
 * file is deleted, and after each test every window but the shared owner frame is disposed. Each
 * test builds a dialog, fills its private text fields through reflection, and then either shows it
 * modally and clicks a button or calls its connection methods directly. Helpers poll for up to
 * about ten seconds until a window appears or a modal call returns.
 */
package obdenor;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.sql.Connection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives the dialog through its own fields and buttons, against the server that .ci/run starts. */
public class DBConnectorTest {
    /**
     * Taken from the environment when the class loads; a variable that is not set gives null,
     * which then ends up in the dialog's text field.
     */
    static final String HOST = System.getenv("PGHOST"), PORT = System.getenv("PGPORT"),
            USER = System.getenv("PGUSER"), PASSWORD = System.getenv("PGPASSWORD");
    /**
     * The tests expect the dialog to read this file when it is built and to write it after a
     * successful connect.
     */
    static final File SETTINGS = new File("C:/dbconnectivityconf.xml");
    /** Owns the tests' dialogs, as the calling program's frame does; kept for the whole run. */
    static final javax.swing.JFrame OWNER = new javax.swing.JFrame();

    @Before
    public void noSettings() {
        // Creates the parent directory so that the dialog can save the file there.
        SETTINGS.getParentFile().mkdirs();
        SETTINGS.delete();
    }

    @After
    public void closeWindows() {
        // Disposing leftover dialogs and message boxes keeps one test's windows out of the next
        // test's showing() search.
        for (Window w : Window.getWindows()) if (w != OWNER && w.isDisplayable()) w.dispose();
    }

    /**
     * Reads a private component by its field name, so renaming a field in DBConnector fails here
     * with an AssertionError.
     */
    static Object field(DBConnector d, String name) {
        try {
            java.lang.reflect.Field f = DBConnector.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static JTextField text(DBConnector d, String name) {
        return (JTextField) field(d, name);
    }

    static JButton button(DBConnector d, String name) {
        return (JButton) field(d, name);
    }

    /** A new dialog whose fields name the test server, with the given password. */
    static DBConnector dialog(String password) {
        // The constructor may load saved settings; the setText calls below replace those values.
        DBConnector d = new DBConnector(OWNER, true);
        text(d, "tfIPAddress").setText(HOST);
        text(d, "tfPortNo").setText(PORT);
        text(d, "tfDatabaseName").setText("postgres");
        text(d, "tfDatabaseuser").setText(USER);
        text(d, "tfDatabasePassword").setText(password);
        return d;
    }

    /** Shows the dialog modally, as a calling program does; the future ends when setVisible returns. */
    static CompletableFuture<Void> show(DBConnector d) throws InterruptedException {
        CompletableFuture<Void> shown = new CompletableFuture<>();
        // A modal setVisible blocks until the dialog closes, so it runs on the event thread and
        // leaves the test thread free.
        SwingUtilities.invokeLater(() -> {
            d.setVisible(true);
            shown.complete(null);
        });
        // Waiting until the dialog is showing means a later click cannot arrive before the dialog
        // is up.
        waitFor(d::isShowing);
        return shown;
    }

    /** Shows the dialog modally, clicks the button and waits until setVisible returns to the caller. */
    static void clickAndWaitForReturn(DBConnector d, String button) throws Exception {
        CompletableFuture<Void> shown = show(d);
        button(d, button).doClick();
        // The bounded wait makes a dialog that never closes fail the test with a TimeoutException
        // instead of hanging.
        shown.get(10, TimeUnit.SECONDS);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls at 100 ms each, about ten seconds; the final assert fails if the
        // condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    static <T> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) continue;
            if (type.isInstance(w)) return type.cast(w);
            // A message box is a JDialog whose content pane holds the JOptionPane as its first
            // component, so the search looks one level down.
            if (w instanceof JDialog && type.isInstance(((JDialog) w).getContentPane().getComponent(0)))
                return type.cast(((JDialog) w).getContentPane().getComponent(0));
        }
        return null;
    }

    @Test
    public void mainShowsTheDefaultsWithoutSettings() throws Exception {
        DBConnector.main(new String[0]);
        waitFor(() -> showing(DBConnector.class) != null);
        DBConnector d = showing(DBConnector.class);
        assertEquals("localhost", text(d, "tfIPAddress").getText());
        assertEquals("5432", text(d, "tfPortNo").getText());
        assertEquals("postgres", text(d, "tfDatabaseuser").getText());
    }

    @Test
    public void connectHandsOnTheConnectionClosesAndSaves() throws Exception {
        DBConnector d = dialog(PASSWORD);
        clickAndWaitForReturn(d, "bnConnect");
        assertFalse(d.isDisplayable());
        assertTrue(d.getCon().isValid(5));
        d.getCon().close();
        String xml = Files.readString(SETTINGS.toPath());
        String[][] saved = {{"IPAddress", HOST}, {"PortNo", PORT}, {"DatabaseName", "postgres"},
            {"DatabaseUser", USER}, {"DatabasePassword", PASSWORD}};
        for (String[] s : saved) assertTrue(xml, xml.contains("<" + s[0] + ">" + s[1] + "</" + s[0] + ">"));
        // It holds the password: only its owner may read it
        var perms = Files.getPosixFilePermissions(SETTINGS.toPath());
        assertFalse(perms.toString(), perms.contains(PosixFilePermission.GROUP_READ) || perms.contains(PosixFilePermission.OTHERS_READ));
    }

    @Test
    public void failedConnectShowsTheMessageAndStaysOpen() throws Exception {
        DBConnector d = dialog("wrong");
        show(d);
        // A failed connect shows a modal message that blocks whichever thread clicked, so the
        // click is queued on the event thread.
        SwingUtilities.invokeLater(button(d, "bnConnect")::doClick);
        waitFor(() -> showing(JOptionPane.class) != null);
        JOptionPane message = showing(JOptionPane.class);
        assertEquals("Could not connect to database", message.getMessage());
        // Closing the message's window lets the click handler return while the dialog itself stays
        // open.
        SwingUtilities.getWindowAncestor(message).dispose();
        assertTrue(d.isShowing());
        assertNull(d.getCon());
        assertFalse(SETTINGS.exists());
    }

    @Test
    public void savedSettingsComeBackAndAMissingOrDoctypeFileLeavesTheDefaults() throws Exception {
        assertEquals("5432", text(new DBConnector(OWNER, true), "tfPortNo").getText());
        // A file with a DOCTYPE declaration must still leave the default port in place.
        Files.writeString(SETTINGS.toPath(),
                "<?xml version=\"1.0\"?><!DOCTYPE root><root><PortNo>" + PORT + "</PortNo></root>");
        assertEquals("5432", text(new DBConnector(OWNER, true), "tfPortNo").getText());
        DBConnector first = dialog(PASSWORD);
        // The dialog is never shown, so the click runs directly on the test thread and returns
        // after the connect and save.
        button(first, "bnConnect").doClick();
        first.getCon().close();
        // No fields are set on this dialog, so a working connection shows that every value,
        // password included, was read back from the saved file.
        Connection again = new DBConnector(OWNER, true).getAdditionalConnections();
        assertNotNull(again);
        again.close();
    }

    @Test
    public void cancelClosesWithoutConnecting() throws Exception {
        DBConnector d = dialog(PASSWORD);
        clickAndWaitForReturn(d, "bnCancel");
        assertFalse(d.isDisplayable());
        assertNull(d.getCon());
        assertFalse(SETTINGS.exists());
    }

    @Test
    public void additionalConnectionsAreNewOnEveryCallAndNullWhenRefused() throws Exception {
        DBConnector d = dialog(PASSWORD);
        // Calling after dispose shows that the method still works from the field values without
        // the dialog being shown.
        d.dispose();
        Connection first = d.getAdditionalConnections(), second = d.getAdditionalConnections();
        assertNotSame(first, second);
        assertTrue(first.isValid(5) && second.isValid(5));
        first.close();
        second.close();
        // A refused login is reported as null, not as an exception.
        assertNull(dialog("wrong").getAdditionalConnections());
    }
}
