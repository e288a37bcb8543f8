import java.sql.Connection;

/** How a calling program gets its connections from the dialog. */
public class ConnectExample {
    public static void main(String[] args) throws Exception {
        obdenor.DBConnector dialog = new obdenor.DBConnector(new javax.swing.JFrame(), true);
        // Modal: returns once Connect succeeds, Cancel is clicked or the window is closed
        dialog.setVisible(true);
        Connection con = dialog.getCon();
        if (con == null) {
            System.out.println("No connection");
        } else {
            System.out.println("Connected to " + con.getMetaData().getURL());
            Connection extra = dialog.getAdditionalConnections();
            System.out.println("One more connection: " + (extra == null ? "refused" : extra.getMetaData().getURL()));
            if (extra != null) extra.close();
            con.close();
        }
        System.exit(0);
    }
}
