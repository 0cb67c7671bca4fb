package soundcontrol;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;

import javax.swing.JPanel;

/**
 * Panel for editing one interface's parameters. It listens to a device panel's property and veto
 * events, so it can reject or react to a device choice.
 */
public abstract class OutputInterfaceParameterPanel extends JPanel
        implements PropertyChangeListener, VetoableChangeListener
{
    /**
     * Null until a subclass assigns a device.
     */
    protected OutputInterface.DevInfo associatedDeviceInfo = null;

    public OutputInterfaceParameterPanel()
    {
    }

    public OutputInterfaceParameterPanel(OutputInterface.ParamInfo info)
    {
        this();
        // This abstract call runs during construction, before subclass field initializers, so an
        // override must not rely on its own fields being set.
        setParamInfo(info);
    }

    /**
     * Set the parameters of this parameter panel
     *
     * @param info new OutputInterface.ParamInfo
     */
    public abstract void setParamInfo(OutputInterface.ParamInfo info);

    /**
     * Get the parameter Information for this panel
     *
     * @return OutputInterface.ParamInfo
     */
    public abstract OutputInterface.ParamInfo getParamInfo();
}
