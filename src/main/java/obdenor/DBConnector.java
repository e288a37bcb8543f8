/*
 * A modal Swing dialog gathers PostgreSQL connection settings (server address, port, database
 * name, user and password) and opens a JDBC connection with them. The constructor builds the form
 * with built-in defaults, then replaces them with any values saved in an XML file. Pressing
 * Connect builds a URL from the five fields and keeps the resulting connection in con. It then
 * closes the dialog and writes the same five values back to that file, so the next dialog opens
 * prefilled. Callers read the connection through getCon, and getAdditionalConnections opens
 * further connections from whatever text the fields still hold.
 */
package obdenor;

import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;

public class DBConnector extends javax.swing.JDialog {
    /**
     * Stays null until a Connect succeeds, and after Cancel or a failed attempt; setCon can
     * overwrite it from outside.
     */
    private Connection con=null;
        private javax.swing.JButton bnCancel;
    private javax.swing.JButton bnConnect;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    /**
     * These five fields are the only source of connection settings. They are read by both the
     * Connect handler and getAdditionalConnections, and filled from the saved file in the
     * constructor.
     */
    private javax.swing.JTextField tfDatabaseName;
    private javax.swing.JTextField tfDatabasePassword;
    private javax.swing.JTextField tfDatabaseuser;
    private javax.swing.JTextField tfIPAddress;
    private javax.swing.JTextField tfPortNo;

    /** Creates new form DBConnector */
    public DBConnector(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // initComponents has already put the defaults in the fields, so if the file is missing or
        // unreadable, the empty catch leaves those defaults showing and the dialog still opens.
        try {
            org.jdom.input.SAXBuilder sb=new org.jdom.input.SAXBuilder();
            // The saved settings never carry a DOCTYPE; refuse one so no external entities are resolved
            sb.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            org.jdom.Document doc= sb.build(new java.io.File("C:/dbconnectivityconf.xml"));
            // The element names read here must match the ones bnConnectActionPerformed writes
            // under the root element; each value is trimmed before it goes into its field.
            tfDatabaseName.setText(doc.getRootElement().getChildTextTrim("DatabaseName"));
            tfDatabasePassword.setText(doc.getRootElement().getChildTextTrim("DatabasePassword"));
            tfDatabaseuser.setText(doc.getRootElement().getChildTextTrim("DatabaseUser"));
            tfIPAddress.setText(doc.getRootElement().getChildTextTrim("IPAddress"));
            tfPortNo.setText(doc.getRootElement().getChildTextTrim("PortNo"));
        } catch (Exception exp){}
    }

    /**
     * Lays out a button row at the south and a two-column GridBag form in the centre. The rows are
     * placed by gridy, not by the order they are added: 0 title, 1 address, 2 port, 3 database
     * name, 4 user, 5 password.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel1 = new javax.swing.JPanel();
        bnConnect = new javax.swing.JButton();
        bnCancel = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        tfIPAddress = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        tfPortNo = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        tfDatabaseuser = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        tfDatabasePassword = new javax.swing.JTextField();
        jLabel6 = new javax.swing.JLabel();
        tfDatabaseName = new javax.swing.JTextField();

        // Closing the window with the frame button disposes it just as Cancel does, leaving con as
        // it was.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        bnConnect.setText("Connect");
        bnConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bnConnectActionPerformed(evt);
            }
        });

        jPanel1.add(bnConnect);

        bnCancel.setText("Cancel");
        bnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bnCancelActionPerformed(evt);
            }
        });

        jPanel1.add(bnCancel);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        jPanel2.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(new java.awt.Font("MS Sans Serif", java.awt.Font.PLAIN, 18));
        jLabel1.setForeground(new java.awt.Color(170, 0, 0));
        jLabel1.setText("NewGenLib Database Connectivity");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        // Spanning two columns keeps the title above both the label column and the field column.
        gridBagConstraints1.gridwidth = 2;
        jPanel2.add(jLabel1, gridBagConstraints1);

        jLabel2.setText("Database server IP Address: ");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridy = 1;
        // Labels anchor EAST and fields anchor WEST, so each pair meets at the boundary between
        // the two columns.
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        jPanel2.add(jLabel2, gridBagConstraints1);

        tfIPAddress.setColumns(15);
        tfIPAddress.setText("localhost");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        jPanel2.add(tfIPAddress, gridBagConstraints1);

        jLabel3.setText("Database Port no: ");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        jPanel2.add(jLabel3, gridBagConstraints1);

        tfPortNo.setColumns(15);
        tfPortNo.setText("5432");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        jPanel2.add(tfPortNo, gridBagConstraints1);

        jLabel4.setText("Coonect to database as:");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        jPanel2.add(jLabel4, gridBagConstraints1);

        tfDatabaseuser.setColumns(15);
        tfDatabaseuser.setText("postgres");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        jPanel2.add(tfDatabaseuser, gridBagConstraints1);

        jLabel5.setText("Password: ");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        jPanel2.add(jLabel5, gridBagConstraints1);

        tfDatabasePassword.setColumns(15);
        tfDatabasePassword.setText("YOUR_DB_PASSWORD");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        jPanel2.add(tfDatabasePassword, gridBagConstraints1);

        jLabel6.setText("Database name:");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        // Row 3 puts the database name between port and user on screen, even though it is added
        // last.
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        jPanel2.add(jLabel6, gridBagConstraints1);

        tfDatabaseName.setColumns(15);
        tfDatabaseName.setText("newgenlib");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        jPanel2.add(tfDatabaseName, gridBagConstraints1);

        getContentPane().add(jPanel2, java.awt.BorderLayout.CENTER);

        pack();
    }//GEN-END:initComponents

    private void bnConnectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bnConnectActionPerformed
        try {
            Class.forName("org.postgresql.Driver");
            con = DriverManager.getConnection("jdbc:postgresql://" +tfIPAddress.getText() + ":" +tfPortNo.getText() + "/" + tfDatabaseName.getText(),tfDatabaseuser.getText(),tfDatabasePassword.getText());
  			// The dialog is closed as soon as con is set; the rest of this handler still runs and
  			// saves the settings.
  			this.dispose();
            // Builds a root element with five children in a fixed order (IPAddress, PortNo,
            // DatabaseName, DatabaseUser, DatabasePassword); these are the names the constructor
            // looks up.
            org.jdom.Element rootele=new org.jdom.Element("root");
            org.jdom.Document doc=new org.jdom.Document(rootele);
            org.jdom.Element elex=new org.jdom.Element("IPAddress");
            elex.setText(tfIPAddress.getText());
            rootele.addContent(elex);
            elex=new org.jdom.Element("PortNo");
            elex.setText(tfPortNo.getText());
            rootele.addContent(elex);
            elex=new org.jdom.Element("DatabaseName");
            elex.setText(tfDatabaseName.getText());
            rootele.addContent(elex);
            elex=new org.jdom.Element("DatabaseUser");
            elex.setText(tfDatabaseuser.getText());
            rootele.addContent(elex);
            elex=new org.jdom.Element("DatabasePassword");
            elex.setText(tfDatabasePassword.getText());
            rootele.addContent(elex);
            org.jdom.output.XMLOutputter xout=new org.jdom.output.XMLOutputter();
            String strx=xout.outputString(doc);
            // This inner catch keeps a failed file write silent. The connection already stored in
            // con is kept, and no connection-failure message appears.
            try {
                // Opening the stream creates the file, or truncates an existing one, before its
                // read permissions are changed below.
                FileOutputStream fos=new FileOutputStream("C:/dbconnectivityconf.xml");
                // The file holds the password, so only its owner may read it; set while it is still empty
                java.io.File conf=new java.io.File("C:/dbconnectivityconf.xml");
                // The order matters: the first call clears read access for everyone, and the
                // second gives it back to the owner alone. Reversing them would end with the owner
                // unable to read the file.
                conf.setReadable(false,false);
                conf.setReadable(true,true);
                // The XML declaration announces UTF-8
                fos.write(strx.getBytes("UTF-8"));
                fos.close();
            } catch (Exception exp){}
       } catch (Exception exp) {
            exp.printStackTrace();
           javax.swing.JOptionPane.showMessageDialog(this,"Could not connect to database");
        }
    }//GEN-LAST:event_bnConnectActionPerformed

    /**
     * Only closes the dialog; con and the saved file are left unchanged.
     */
    private void bnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bnCancelActionPerformed
        this.dispose();
    }//GEN-LAST:event_bnCancelActionPerformed
    
    /**
     * Each call opens a new connection from the current field text. It does not store it in con
     * and does not itself call Class.forName, so closing the connection is up to the caller. Any
     * failure returns null.
     */
    public Connection getAdditionalConnections() {
        Connection addCon=null;
        try {
            addCon = DriverManager.getConnection("jdbc:postgresql://" +tfIPAddress.getText() + ":" +tfPortNo.getText() + "/" + tfDatabaseName.getText(),tfDatabaseuser.getText(),tfDatabasePassword.getText());
        } catch (Exception exp){}
        return addCon;
    }
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Creates and shows the dialog on the event dispatch thread, with a new frame as its
        // parent.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
               new DBConnector(new javax.swing.JFrame(), true).setVisible(true);
            }
        });
    }
    
    /**
     * Returns null unless a Connect has succeeded or setCon has supplied a connection.
     */
    public Connection getCon() {
        return con;
    }
    
    /**
     * Only replaces the reference; the connection held before is neither closed nor returned.
     */
    public void setCon(Connection con) {
        this.con=con;
    }    
}
