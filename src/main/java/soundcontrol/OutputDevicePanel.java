/*
 * Shows a scrollable list of output devices and tracks the user's pick as a bound, vetoable
 * devInfo property. Subclasses supply the choices through setList. Each selection change first
 * asks the vetoable listeners, then stores the value and tells the property listeners. A veto
 * shows an error dialog and leaves devInfo as it was, so getDevInfo returns the last accepted
 * choice, or null before any is accepted.
 */
package soundcontrol;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class OutputDevicePanel extends JPanel
{
    /** Creates new form OutputDevicePanel */
    public OutputDevicePanel()
    {
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */

    private void initComponents()
    {
        jScrollPane1 = new JScrollPane();
        deviceList = new JList();

        setLayout(new BorderLayout());

        // Until a subclass calls setList, the list holds one placeholder string; the renderer
        // shows it as "<default>" through its toString fallback.
        deviceList.setModel(new AbstractListModel() {
            String[] strings = { "<default>" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        deviceList.setCellRenderer(new Renderer());
        deviceList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                deviceListValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(deviceList);

        add(jScrollPane1, BorderLayout.CENTER);
    }

    private void deviceListValueChanged(ListSelectionEvent evt)
    {
        OutputInterface.DevInfo newDevInfo = (OutputInterface.DevInfo) deviceList.getSelectedValue();
        OutputInterface.DevInfo oldDevInfo = devInfo;
        try {
            // The veto check runs before the assignment, so devInfo only ever holds a value that
            // every vetoable listener accepted; on a veto, VetoableChangeSupport tells the
            // listeners already asked about the revert and throws, skipping the next two lines.
            vetoableChangeSupport.fireVetoableChange(PROP_DEVINFO, oldDevInfo, newDevInfo);
            devInfo = newDevInfo;
            // Fired after the assignment so a listener calling getDevInfo sees the new value; no
            // event goes out when old and new are equal and non-null.
            propertyChangeSupport.firePropertyChange(PROP_DEVINFO, oldDevInfo, newDevInfo);
        } catch (PropertyVetoException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error Selecting Device", JOptionPane.ERROR_MESSAGE);
        }

    }


    private JList deviceList;
    private JScrollPane jScrollPane1;

    // the DevInfo we return
    protected OutputInterface.DevInfo devInfo = null;

    /**
     * One label is reused to paint every row: null shows as "<default>", a DevInfo by its name,
     * and anything else by toString once the Class cast inside the try fails.
     */
    class Renderer extends JLabel implements ListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            String s;
            if (value == null) {
                s = "<default>";
            } else if (value instanceof OutputInterface.DevInfo) {
                s = ((OutputInterface.DevInfo) value).getName();
            } else {
                try {
                    s = (String) (((Class) value).getMethod("getName")).invoke(value);
                } catch (Exception ex) {
                    s = value.toString();
                }
            }
            setText(s);
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            setEnabled(list.isEnabled());
            setFont(list.getFont());
            // A JLabel is transparent by default, and without this the selection background would
            // not be painted.
            setOpaque(true);
            return this;
        }
    }

    /**
     * Replacing the model makes JList clear any current selection, which fires a selection event
     * with a null value, so devInfo returns to null unless that change is vetoed. An empty array
     * gives an empty list.
     */
    protected void setList(OutputInterface.DevInfo[] devices)
    {
        DefaultListModel model = new DefaultListModel();
        for (OutputInterface.DevInfo d : devices)
        {
            model.addElement(d);
        }
        deviceList.setModel(model);
    }

    public OutputInterface.DevInfo getDevInfo()
    {
        return devInfo;
    }


    /**
     * Support for property changes.
     */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public static final String PROP_DEVINFO = "devInfo";

    /**
     * Listeners added here go to this panel's own support, so they hear only the devInfo changes
     * it fires, not JComponent's own bound-property events.
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Support for veto properties.
     */
    private VetoableChangeSupport vetoableChangeSupport = new VetoableChangeSupport(this);

    /**
     * Like the property listeners, vetoable listeners are kept apart from JComponent's support and
     * are asked only about devInfo changes.
     */
    @Override
    public void addVetoableChangeListener(VetoableChangeListener listener)
    {
        vetoableChangeSupport.addVetoableChangeListener(listener);
    }

    @Override
    public void removeVetoableChangeListener(VetoableChangeListener listener)
    {
        vetoableChangeSupport.removeVetoableChangeListener(listener);
    }
}
