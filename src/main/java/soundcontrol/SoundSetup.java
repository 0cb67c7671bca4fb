package soundcontrol;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores the information this application needs to set up a sound output.
 * Some setup information is assumed to be static, some changeable.
 *
 * @see OutputInterface
 * @see OutputInterface.Info
 */
public class SoundSetup
{
    /**
     * Kept as passed in; the setup never copies or checks this array, so later changes by the
     * caller show through getInterfaceClasses().
     */
    private Class<? extends OutputInterface>[] interfaceClasses;

    private OutputInterface currentInterface;

    private OutputInterface.Info currentInfo;

    /**
     * Create a new sound setup from the provided arguments.
     * Sets the info of the provided interface as currentInfo.
     * @param iface        current interface
     * @param ifaceClasses available interface classes
     */
    public SoundSetup(OutputInterface iface, Class<? extends OutputInterface>... ifaceClasses)
    {
        interfaceClasses = ifaceClasses;
        currentInterface = iface;
        // Calls getInfo() on iface directly, so a null iface fails here with a
        // NullPointerException.
        currentInfo      = iface.getInfo();
    }

    /**
     * Convenience.
     * Create a setup from the provided interface classes to choose from,
     * using default information of the first class.
     * @param ifaceClasses interface classes to choose from
     */
    public SoundSetup(Class<? extends OutputInterface>... ifaceClasses)
    {
        interfaceClasses = ifaceClasses;
        // Only the first class is used to build the default; an empty argument list throws
        // ArrayIndexOutOfBoundsException here.
        Class<? extends OutputInterface> iclass = ifaceClasses[0];

        OutputInterface.Info info = null;
        try
        {
            /* make default information by calling static members by reflection */
            OutputInterface.ParamInfo paramInfo = (OutputInterface.ParamInfo) iclass.getMethod("defaultParamInfo").invoke(null);
            // The device info is passed as null, so makeInfo must accept a missing device and pick
            // its own default.
            info  = (OutputInterface.Info)   iclass.getMethod("makeInfo", OutputInterface.DevInfo.class, OutputInterface.ParamInfo.class).invoke(null, (OutputInterface.DevInfo) null, paramInfo);
        } catch(NoSuchMethodException ex) {
                // Every reflection failure is only logged, leaving info null for the next step.
                Logger.getLogger(SoundSetup.class.getName()).log(Level.SEVERE, null, ex);
        } catch(SecurityException ex) {
                Logger.getLogger(SoundSetup.class.getName()).log(Level.SEVERE, null, ex);
        } catch(IllegalAccessException ex) {
                Logger.getLogger(SoundSetup.class.getName()).log(Level.SEVERE, null, ex);
        } catch(IllegalArgumentException ex) {
                Logger.getLogger(SoundSetup.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
        Logger.getLogger(SoundSetup.class.getName()).log(Level.SEVERE, null, ex);
        }

        /* now try and open the output interface */
        if(info != null) try
        {
            // If reflection failed above, info is still null and both fields stay null,
            // so open() later reports the missing info.
            currentInterface = info.getInstance();

            /* set info only in case of success */
            currentInfo      = info;
        } catch(SecurityException ex) {
                // On failure both fields are cleared together, so open() later reports the missing
                // info instead of retrying a bad one.
                currentInterface = null;
                currentInfo      = null;
                Logger.getLogger(SoundSetup.class.getName()).log(Level.SEVERE, null, ex);
        } catch(InterfaceUnavailableException ex) {
                currentInterface = null;
                currentInfo      = null;
                Logger.getLogger(SoundSetup.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Convenience.
     * Creates a setup and uses the provided OutputInterface and its class.
     * @param iface initial OutputInterface for initialization
     */
    public SoundSetup(OutputInterface iface)
    {
        // A single-element array holding the runtime class of iface, so getInterfaceClasses() is
        // never empty for this constructor.
        interfaceClasses = new Class[] {iface.getClass()};
        currentInterface = iface;
        currentInfo      = iface.getInfo();
    }

    /**
     * Gets the sound interface classes specified in this setup.
     * @return the sound interface classes
     */
    public Class<? extends OutputInterface>[] getInterfaceClasses()
    {
        return interfaceClasses;
    }

    /**
     * Gets the currently used sound interface.
     * @return an OutputInterface object
     */
    public OutputInterface getCurrentInterface()
    {
        return currentInterface;
    }

    /**
     * Sets the current interface.
     * Closes currently open interface.
     * Also sets the provided interface's info as current.
     * @param iface OutputInterface to set
     */
    public void setCurrentInterface(OutputInterface iface)
    {
        // The old interface is closed before it is replaced; a null one is skipped.
        if(currentInterface != null) currentInterface.close();
        currentInterface = iface;
        currentInfo = iface.getInfo();
    }

    /**
     * Gets the currently used sound interface information data structure.
     * @return an OutputInterface.Info object
     */
    public OutputInterface.Info getCurrentInfo()
    {
        return currentInfo;
    }

    /**
     * Sets the current interface info.
     * Closes current interface.
     * Sets and opens a new interface from the provided info.
     * @param info new interface info
     * @throws SecurityException             thrown by info.getInstance()
     * @throws InterfaceUnavailableException thrown by info.getInstance()
     */
    public void setCurrentInfo(OutputInterface.Info info)
        throws 
            SecurityException,
            InterfaceUnavailableException
    {
        // The old interface is closed first, so if getInstance() then throws, currentInterface
        // still refers to the closed interface and currentInfo is unchanged.
        if(currentInterface != null) currentInterface.close();
        currentInterface = info.getInstance();
        currentInfo = info;
    }

    /**
     * Closes the current interface.
     */
    public void close()
    {
        // Only closes; the field keeps its reference, so open() reopens the same object.
        if(currentInterface != null) currentInterface.close();
    }

    /**
     * Opens the current interface.
     * Declared to throw SoundControlException because this is a common exception base class
     * for any exceptions thrown by Interface.open().
     * Throws IllegalStateException if currently closed interface has null as info.
     * @throws SoundControlException from interface.open()
     * @throws IllegalStateException iff currentInterface is null and currentInfo is null
     */
    public void open()
        throws
            SoundControlException,
            IllegalStateException
    {
        if(currentInterface == null)
        {
            if(currentInfo == null)
            {
                throw new IllegalStateException("No current interface info");
            }
            // Interfaces built from info are taken as already open, so open() is not called on a
            // fresh instance.
            currentInterface = currentInfo.getInstance();
        } else {
            currentInterface.open();
        }
    }

    /**
     * States whether the current interface is open or not.
     * A null currentInterface counts as not open.
     * @return true iff this setup is open
     */
    public boolean isOpen()
    {
        // A missing interface counts as closed rather than throwing.
        return currentInterface != null ? currentInterface.isOpen() : false;
    }
}
