/*
 * Builds a modal dialog in which the user picks an output interface class, a device and
 * parameters. On OK it replaces the SoundSetup's current interface with one built from those
 * choices. Every listed class is driven through reflection: its static devicePanel() and
 * parameterPanel(DevInfo) supply the two editor panels, and its static makeInfo(DevInfo,
 * ParamInfo) yields the Info whose getInstance() creates the interface. Choosing a class rebuilds
 * the panels, OK applies the choice and closes, and Cancel or the close box only close. finish()
 * marks the dialog finished, hides it and wakes one thread waiting on its monitor.
 */
package soundcontrol;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog for setting up the sound interface.
 * Displays all classes returned by <code>SoundSetup.getInterfaceClasses()</code>.
 * Note that these classes must implement soundcontrol.OutputInterface .
 * This assumption is not verified in this Constructor; verify prior, if necessary.
 * This Class will ideally be accessed from within a <code>SoundSetup</code> Object.
 *   @see SoundSetup, SetupDialog(Frame, SoundSetup)
 */
public class SetupDialog extends JDialog
{

    SoundSetup setup;
    /**
     * Set to true by finish() whichever way the dialog closes; nothing resets it.
     */
    boolean finished;
    /**
     * Class whose panels are shown and that OK will instantiate; Cancel sets it to null.
     */
    Class<? extends OutputInterface> selectedClass;
    /**
     * Panels last produced by selectedClass; updateSetup reads the chosen device and parameters
     * from them.
     */
    OutputDevicePanel dp;
    OutputInterfaceParameterPanel pp;

    public SetupDialog(Frame parent, SoundSetup setup)
    {
        super(parent, "Sound Interface Setup", true);
        // Assigned before initComponents, because building the class list calls
        // setup.getInterfaceClasses().
        this.setup = setup;
        // create UI
        initComponents();
        // Selecting index 0 fires the list listener, which builds panels for the first listed
        // class. The next two lines then switch selectedClass to the running interface's class and
        // rebuild the panels for it, so the editors start out matching the current interface. On
        // an empty list JList ignores this call.
        classList.setSelectedIndex(0);
        selectedClass = (Class<? extends OutputInterface>) setup.getCurrentInterface().getClass();
        fillPanels();

        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        classList = new JList();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        devicePanel = new JPanel();
        jLabel3 = new JLabel();
        parameterPanel = new JPanel();
        cancelButton = new JButton();
        okButton = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Closing from the title bar also goes through finish(), so waiting threads are woken as
        // for OK and Cancel, but no setup change is applied.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                SetupDialog.this.windowClosing(evt);
            }
        });

        classList.setModel(setList(setup.getInterfaceClasses()));
        classList.setCellRenderer(new Renderer());
        classList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                classListValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(classList);

        jLabel1.setText("Class of Interface");

        jLabel2.setText("Device");

        devicePanel.setLayout(new BorderLayout());

        jLabel3.setText("Parameters");

        parameterPanel.setLayout(new BorderLayout());

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Two columns: the class list, device label and device panel on the left, the parameters
        // on the right, and OK and Cancel trailing along the bottom.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(devicePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel3)
                            .addComponent(parameterPanel, GroupLayout.DEFAULT_SIZE, 366, Short.MAX_VALUE)))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(okButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cancelButton)))
                .addGap(10, 10, 10))
        );

        // Gives OK and Cancel the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jLabel3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 142, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(devicePanel, GroupLayout.DEFAULT_SIZE, 183, Short.MAX_VALUE))
                    .addComponent(parameterPanel, GroupLayout.DEFAULT_SIZE, 363, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap())
        );

        pack();
    }

    private void classListValueChanged(ListSelectionEvent evt) {
        // Runs on every selection event, including those sent while the selection is still
        // adjusting, so the panels can be rebuilt more than once per change.
        selectedClass = (Class) classList.getSelectedValue();
        fillPanels();
    }

    private void windowClosing(WindowEvent evt) {
        // close without negative action
        finish();
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        // The choice is applied before finish(), so the new interface is in place by the time a
        // waiting thread wakes.
        updateSetup();
        finish();
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        // Only clears the choice; updateSetup is not called, so the setup stays untouched.
        selectedClass = null;
        finish();
    }


    private JButton cancelButton;
    private JList classList;
    private JPanel devicePanel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JScrollPane jScrollPane1;
    private JButton okButton;
    private JPanel parameterPanel;

    class Renderer extends JLabel implements ListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            String s;
            // setList fills the model with Class objects, so rows show fully qualified class
            // names; a non-Class value fails the cast inside the try and falls back to toString().
            if (value instanceof Class) {
                s = ((Class) value).getName();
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
            // A JLabel is transparent by default, and the row colours would not show without this.
            setOpaque(true);
            return this;
        }
    }

    /**
     * Build a list model from an array of classes
     * @param classes an array of Classes
     * @return the list model holding the classes
     */
    protected ListModel setList(Class[] classes) {
        // Keeps the array's order; an empty array gives an empty list.
        DefaultListModel model = new DefaultListModel();
        for (Class c : classes) {
            model.addElement(c);
        }
        return model;
    }

    private void updateSetup() {
        if (selectedClass != null) {
            boolean wasOpen = false;
            try {
                // makeInfo is looked up by its exact (DevInfo, ParamInfo) signature and invoked
                // with a null receiver, so it must be static; dp.getDevInfo() is null when no
                // device was picked. Reflection failures at this step happen before the current
                // interface is touched, so they are only logged.
                OutputInterface.Info newInfo = (OutputInterface.Info) selectedClass.getMethod("makeInfo", OutputInterface.DevInfo.class, OutputInterface.ParamInfo.class).invoke(null, dp.getDevInfo(), pp.getParamInfo());
                // The current interface is closed before the replacement is built and installed,
                // and opened again if the replacement can't be built.
                wasOpen = setup.isOpen();
                setup.getCurrentInterface().close();
                OutputInterface newIface = newInfo.getInstance();
                setup.setCurrentInterface(newIface);
            } catch (NoSuchMethodException ex) {
                Logger.getLogger(SetupDialog.class.getName()).log(Level.SEVERE, null, ex);
            } catch (SecurityException ex) {
                Logger.getLogger(SetupDialog.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(SetupDialog.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(SetupDialog.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvocationTargetException ex) {
                Logger.getLogger(SetupDialog.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterfaceUnavailableException ex) {
                // wasOpen is still false if the failure came before it was read, so the setup is
                // reopened only if it was open before this method closed the interface.
                Logger.getLogger(SetupDialog.class.getName()).log(Level.SEVERE, null, ex);
                try {
                    if (wasOpen) setup.open();
                } catch (SoundControlException ex2) {
                    Logger.getLogger(SetupDialog.class.getName()).log(Level.SEVERE, null, ex2);
                }
            }
        }
    }

    void fillPanels() {
        try {
            // The old panels are removed first; if a lookup below fails, the containers stay empty
            // while dp and pp keep their earlier panels.
            devicePanel.removeAll();
            parameterPanel.removeAll();

            // Both factories are static and invoked with a null receiver. For parameterPanel the
            // argument array wraps a single null, so null is passed as the DevInfo argument
            // instead of being read as the argument array.
            dp = (OutputDevicePanel) selectedClass.getMethod("devicePanel").invoke(null);
            pp = (OutputInterfaceParameterPanel) selectedClass.getMethod("parameterPanel", OutputInterface.DevInfo.class).invoke(null, new Object[]{null});

            devicePanel.add(dp);
            parameterPanel.add(pp);

            // The parameter panel is asked to approve each device selection in dp and is told of
            // each accepted one.
            dp.addVetoableChangeListener(pp);
            dp.addPropertyChangeListener(pp);

            // Lays out the swapped-in panels; without this the new children would not be sized or
            // shown until the next layout pass.
            devicePanel.revalidate();
            parameterPanel.revalidate();

        } catch (IllegalAccessException ex) {
            Logger.getLogger(SetupDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(SetupDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(SetupDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchMethodException ex) {
            Logger.getLogger(SetupDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            Logger.getLogger(SetupDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    void finish() {
        // Hidden before the notify, so a thread that wakes finds the dialog closed; because the
        // dialog is modal, hiding also ends the setVisible(true) call that showed it.
        finished = true;
        setVisible(false);
        // release any threads waiting on this dialog
        synchronized (this) {
            // notify() must hold this dialog's monitor, hence the synchronized block, and it wakes
            // at most one waiter.
            notify();
        }
        // Releases the native window; the object's fields stay readable, so finished and
        // selectedClass can still be checked.
        dispose();
    }
}
