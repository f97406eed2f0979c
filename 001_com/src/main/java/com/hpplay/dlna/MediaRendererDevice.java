/*
 * Builds the UPnP description of a DLNA media renderer: one device carrying AVTransport,
 * ConnectionManager and RenderingControl services, each with its state variables and actions. The
 * constructor builds everything in a fixed order. For each service it first registers the state
 * variables, then defines actions whose arguments are bound to those variables by name, then
 * attaches the service to the device. Every action gets its own handler object built with this
 * instance, so incoming requests land in handler classes that can reach back to this object. After
 * construction, five setters write strings into the variables that change at run time, finding
 * each service by its versionless type string.
 */
package com.hpplay.dlna;

import upnp.ActionArgument;
import upnp.ActionDefinition;
import upnp.ArgumentDirection;
import upnp.ServiceEntry;
import upnp.StateVariable;
import upnp.UpnpDevice;

import java.util.ArrayList;

public final class MediaRendererDevice {
    /**
     * The device handed to callers; when the constructor returns it holds the manufacturer and
     * model fields and all three services.
     */
    public UpnpDevice device;

    /**
     * The constructor never assigns these three listener fields, so they start out null.
     */
    public DlnaTransportControl avTransportHandler;
    public DlnaRenderControl renderingControlHandler;
    public ConnectionManagerListener connectionManagerHandler;

    /**
     * A second reference to the same UpnpDevice, taken before any service is added. The setters go
     * through it, so they keep updating the device built here even if the public device field is
     * later pointed at another object.
     */
    private UpnpDevice deviceRef;

    /**
     * uuid and friendlyName go to the UpnpDevice constructor, and the other three strings go to
     * model fields; modelUrl is set empty. The build finishes before the constructor returns, so
     * the setters can be used straight away.
     */
    public MediaRendererDevice(String uuid, String modelName, String friendlyName, String serialNumber, String modelNumber) {
        device = new UpnpDevice(uuid, friendlyName, "urn:schemas-upnp-org:device:MediaRenderer:1");
        // One list is reused for every action. Each block clears it, adds that action's arguments
        // in order and passes it to ActionDefinition, so arguments never leak from one action into
        // the next.
        ArrayList<ActionArgument> actionArguments = new ArrayList<ActionArgument>();

        deviceRef = device;
        device.manufacturer = "EXAMPLE_AIRPLAY_DLNA_SDK";
        device.manufacturerUrl = "http://www.vendor.example";
        device.modelDescription = "DLNA Media Render";
        device.modelName = modelName;
        device.modelNumber = modelNumber;
        device.modelUrl = "";
        device.serialNumber = serialNumber;

        // The first string is the versioned service type and the second is the versionless form.
        // The setters at the bottom pass that same versionless string to findService, so the two
        // must change together.
        ServiceEntry avTransportService = new ServiceEntry("urn:schemas-upnp-org:service:AVTransport:1",
                "urn:schemas-upnp-org:service:AVTransport");

        // A scratch variable for state variables that need allowed values, a range or a default
        // set before they are added.
        StateVariable stateVariable;
        // All AVTransport variables are added before any action, because each ActionArgument below
        // fetches its variable from the service by name.
        avTransportService.addStateVariable(new StateVariable("PossibleRecordQualityModes", "string", false));
        avTransportService.addStateVariable(new StateVariable("NextAVTransportURI", "string", false));
        avTransportService.addStateVariable(new StateVariable("NextAVTransportURIMetaData", "string", false));
        avTransportService.addStateVariable(new StateVariable("CurrentMediaDuration", "string", false));
        stateVariable = new StateVariable("TransportStatus", "string", false);
        stateVariable.setAllowedValues(new String[]{
                "OK", "ERROR_OCCURRED", " vendor-defined "
        });
        avTransportService.addStateVariable(stateVariable);
        avTransportService.addStateVariable(new StateVariable("RelativeCounterPosition", "i4", false));
        avTransportService.addStateVariable(new StateVariable("A_ARG_TYPE_InstanceID", "ui4", false));
        avTransportService.addStateVariable(new StateVariable("RelativeTimePosition", "string", false));
        // TransportState lists the seven states that GetTransportInfo reports through
        // CurrentTransportState.
        stateVariable = new StateVariable("TransportState", "string", false);
        stateVariable.setAllowedValues(new String[]{
                "STOPPED", "PAUSED_PLAYBACK", "PAUSED_RECORDING", "PLAYING", "RECORDING", "TRANSITIONING", "NO_MEDIA_PRESENT"
        });
        avTransportService.addStateVariable(stateVariable);
        // CurrentPlayMode backs both the GetTransportSettings PlayMode output and the SetPlayMode
        // NewPlayMode input, so both share this allowed list and the NORMAL default.
        stateVariable = new StateVariable("CurrentPlayMode", "string", false);
        stateVariable.setAllowedValues(new String[]{
                "NORMAL", "REPEAT_ALL", "INTRO"
        });
        stateVariable.setDefaultValue("NORMAL");
        avTransportService.addStateVariable(stateVariable);
        // TransportPlaySpeed backs both the Play Speed input and the GetTransportInfo CurrentSpeed
        // output.
        stateVariable = new StateVariable("TransportPlaySpeed", "string", false);
        stateVariable.setAllowedValues(new String[]{
                "1", " vendor-defined "
        });
        avTransportService.addStateVariable(stateVariable);
        avTransportService.addStateVariable(new StateVariable("PossiblePlaybackStorageMedia", "string", false));
        avTransportService.addStateVariable(new StateVariable("AbsoluteTimePosition", "string", false));
        avTransportService.addStateVariable(new StateVariable("CurrentTrackURI", "string", false));
        avTransportService.addStateVariable(new StateVariable("CurrentTransportActions", "string", false));

        // The range 0 to 4294967295 is the full ui4 span. The step is null here, while
        // CurrentTrack below uses the same bounds with a step of 1.
        stateVariable = new StateVariable("NumberOfTracks", "ui4", false);
        stateVariable.setRange(new String("0"), new String("4294967295"), null);
        avTransportService.addStateVariable(stateVariable);
        avTransportService.addStateVariable(new StateVariable("PossibleRecordStorageMedia", "string", false));

        stateVariable = new StateVariable("CurrentTrack", "ui4", false);
        stateVariable.setRange(new String("0"), new String("4294967295"), new String("1"));
        avTransportService.addStateVariable(stateVariable);
        avTransportService.addStateVariable(new StateVariable("CurrentTrackMetaData", "string", false));

        // PlaybackStorageMedium and RecordStorageMedium get identical allowed lists, and
        // GetMediaInfo reports both, as PlayMedium and RecordMedium.
        stateVariable = new StateVariable("PlaybackStorageMedium", "string", false);
        stateVariable.setAllowedValues(new String[]{
                "UNKNOWN", "DV", "MINI-DV", "VHS", "W-VHS", "S-VHS", "D-VHS", "VHSC", "VIDEO8", "HI8", "CD-ROM", "CD-DA", "CD-R", "CD-RW",
                "VIDEO-CD", "SACD", "MD-AUDIO", "MD-PICTURE", "DVD-ROM", "DVD-VIDEO", "DVD-R", "DVD+RW", "DVD-RW", "DVD-RAM", "DVD-AUDIO", "DAT",
                "LD", "HDD", "MICRO-MV", "NETWORK", "NONE", "NOT_IMPLEMENTED", " vendor-defined "
        });
        avTransportService.addStateVariable(stateVariable);
        avTransportService.addStateVariable(new StateVariable("AVTransportURIMetaData", "string", false));
        avTransportService.addStateVariable(new StateVariable("A_ARG_TYPE_SeekTarget", "string", false));
        stateVariable = new StateVariable("RecordStorageMedium", "string", false);
        stateVariable.setAllowedValues(new String[]{
                "UNKNOWN", "DV", "MINI-DV", "VHS", "W-VHS", "S-VHS", "D-VHS", "VHSC", "VIDEO8", "HI8", "CD-ROM", "CD-DA", "CD-R", "CD-RW",
                "VIDEO-CD", "SACD", "MD-AUDIO", "MD-PICTURE", "DVD-ROM", "DVD-VIDEO", "DVD-R", "DVD+RW", "DVD-RW", "DVD-RAM", "DVD-AUDIO", "DAT",
                "LD", "HDD", "MICRO-MV", "NETWORK", "NONE", "NOT_IMPLEMENTED", " vendor-defined "
        });
        avTransportService.addStateVariable(stateVariable);
        avTransportService.addStateVariable(new StateVariable("AbsoluteCounterPosition", "i4", false));
        // Only five variables in this constructor are created with true as the third argument:
        // this LastChange, RenderingControl's LastChange, SinkProtocolInfo, SourceProtocolInfo and
        // CurrentConnectionIDs. These are exactly the five that the public setters write.
        avTransportService.addStateVariable(new StateVariable("LastChange", "string", true));
        avTransportService.addStateVariable(new StateVariable("AVTransportURI", "string", false));
        avTransportService.addStateVariable(new StateVariable("CurrentTrackDuration", "string", false));

        // The SeekMode list bounds the Seek Unit input. The Seek Target input is a plain string
        // with no allowed list or range.
        stateVariable = new StateVariable("A_ARG_TYPE_SeekMode", "string", false);
        stateVariable.setAllowedValues(new String[]{
                "ABS_TIME", "REL_TIME", "ABS_COUNT", "REL_COUNT", "TRACK_NR", "CHANNEL_FREQ", "TAPE-INDEX", "FRAME"
        });
        avTransportService.addStateVariable(stateVariable);
        // CurrentRecordQualityMode is reported only as the RecQualityMode output of
        // GetTransportSettings.
        stateVariable = new StateVariable("CurrentRecordQualityMode", "string", false);
        stateVariable.setAllowedValues(new String[]{
                "0:EP", "1:LP", "2:SP", "0:BASIC", "1:MEDIUM", "2:HIGH", "NOT_IMPLEMENTED", " vendor-defined "
        });
        avTransportService.addStateVariable(stateVariable);
        stateVariable = new StateVariable("RecordMediumWriteStatus", "string", false);
        stateVariable.setAllowedValues(new String[]{
                "WRITABLE", "PROTECTED", "NOT_WRITABLE", "UNKNOWN", "NOT_IMPLEMENTED"
        });
        avTransportService.addStateVariable(stateVariable);

        {
            // Every AVTransport action takes InstanceID first, bound to this service's
            // A_ARG_TYPE_InstanceID.
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("Actions", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("CurrentTransportActions")));
            // Each handler is built with this instance; there is one handler object per action.
            avTransportService.addAction(new ActionDefinition("GetCurrentTransportActions", actionArguments,
                    new GetCurrentTransportActionsHandler(this)));

            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("PlayMedia", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("PossiblePlaybackStorageMedia")));
            actionArguments.add(new ActionArgument("RecMedia", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("PossibleRecordStorageMedia")));
            actionArguments.add(new ActionArgument("RecQualityModes", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("PossibleRecordQualityModes")));
            avTransportService.addAction(new ActionDefinition("GetDeviceCapabilities", actionArguments,
                    new GetDeviceCapabilitiesHandler(this)));

            // GetMediaInfo has nine outputs. Its CurrentURI and CurrentURIMetaData are bound to
            // the same variables that SetAVTransportURI takes as input.
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("NrTracks", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("NumberOfTracks")));
            actionArguments.add(new ActionArgument("MediaDuration", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("CurrentMediaDuration")));
            actionArguments.add(new ActionArgument("CurrentURI", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("AVTransportURI")));
            actionArguments.add(new ActionArgument("CurrentURIMetaData", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("AVTransportURIMetaData")));
            actionArguments.add(new ActionArgument("NextURI", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("NextAVTransportURI")));
            actionArguments.add(new ActionArgument("NextURIMetaData", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("NextAVTransportURIMetaData")));
            actionArguments.add(new ActionArgument("PlayMedium", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("PlaybackStorageMedium")));
            actionArguments.add(new ActionArgument("RecordMedium", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("RecordStorageMedium")));
            actionArguments.add(new ActionArgument("WriteStatus", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("RecordMediumWriteStatus")));
            avTransportService.addAction(new ActionDefinition("GetMediaInfo", actionArguments,
                    new GetMediaInfoHandler(this)));

            // GetPositionInfo reports the track and its time and counter positions. RelCount and
            // AbsCount are bound to the two i4 counter variables, and the rest are strings apart
            // from the ui4 Track.
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("Track", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("CurrentTrack")));
            actionArguments.add(new ActionArgument("TrackDuration", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("CurrentTrackDuration")));
            actionArguments.add(new ActionArgument("TrackMetaData", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("CurrentTrackMetaData")));
            actionArguments.add(new ActionArgument("TrackURI", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("CurrentTrackURI")));
            actionArguments.add(new ActionArgument("RelTime", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("RelativeTimePosition")));
            actionArguments.add(new ActionArgument("AbsTime", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("AbsoluteTimePosition")));
            actionArguments.add(new ActionArgument("RelCount", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("RelativeCounterPosition")));
            actionArguments.add(new ActionArgument("AbsCount", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("AbsoluteCounterPosition")));
            avTransportService.addAction(new ActionDefinition("GetPositionInfo", actionArguments,
                    new GetPositionInfoHandler(this)));

            // GetTransportInfo returns the state, the status and the speed, each constrained by
            // the allowed list set above.
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("CurrentTransportState", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("TransportState")));
            actionArguments.add(new ActionArgument("CurrentTransportStatus", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("TransportStatus")));
            actionArguments.add(new ActionArgument("CurrentSpeed", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("TransportPlaySpeed")));
            avTransportService.addAction(new ActionDefinition("GetTransportInfo", actionArguments,
                    new GetTransportInfoHandler(this)));

            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("PlayMode", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("CurrentPlayMode")));
            actionArguments.add(new ActionArgument("RecQualityMode", ArgumentDirection.OUT,
                    avTransportService.getStateVariable("CurrentRecordQualityMode")));
            avTransportService.addAction(new ActionDefinition("GetTransportSettings", actionArguments,
                    new GetTransportSettingsHandler(this)));

            // Next, Pause, Previous and Stop take only InstanceID and return no outputs.
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_InstanceID")));
            avTransportService.addAction(new ActionDefinition("Next", actionArguments,
                    new NextHandler(this)));

            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_InstanceID")));
            avTransportService.addAction(new ActionDefinition("Pause", actionArguments,
                    new PauseHandler(this)));

            // Play takes InstanceID plus Speed, so the speed is bounded by the TransportPlaySpeed
            // list.
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("Speed", ArgumentDirection.IN,
                    avTransportService.getStateVariable("TransportPlaySpeed")));
            avTransportService.addAction(new ActionDefinition("Play", actionArguments,
                    new PlayHandler(this)));

            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_InstanceID")));
            avTransportService.addAction(new ActionDefinition("Previous", actionArguments,
                    new PreviousHandler(this)));

            // Seek takes three inputs: InstanceID, Unit bound to A_ARG_TYPE_SeekMode, and Target
            // bound to A_ARG_TYPE_SeekTarget.
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("Unit", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_SeekMode")));
            actionArguments.add(new ActionArgument("Target", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_SeekTarget")));
            avTransportService.addAction(new ActionDefinition("Seek", actionArguments,
                    new SeekHandler(this)));

            // SetAVTransportURI takes the new URI and its metadata. It binds them to
            // AVTransportURI and AVTransportURIMetaData, the variables GetMediaInfo reads back.
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("CurrentURI", ArgumentDirection.IN,
                    avTransportService.getStateVariable("AVTransportURI")));
            actionArguments.add(new ActionArgument("CurrentURIMetaData", ArgumentDirection.IN,
                    avTransportService.getStateVariable("AVTransportURIMetaData")));
            avTransportService.addAction(new ActionDefinition("SetAVTransportURI", actionArguments,
                    new SetAvTransportUriHandler(this)));
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("NewPlayMode", ArgumentDirection.IN,
                    avTransportService.getStateVariable("CurrentPlayMode")));
            avTransportService.addAction(new ActionDefinition("SetPlayMode", actionArguments,
                    new SetPlayModeHandler(this)));
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    avTransportService.getStateVariable("A_ARG_TYPE_InstanceID")));
            avTransportService.addAction(new ActionDefinition("Stop", actionArguments,
                    new StopHandler(this)));
        }
        // The service is attached only after all its actions are defined.
        device.addService(avTransportService);

        // ConnectionManager actions take no InstanceID argument, so this service defines no
        // A_ARG_TYPE_InstanceID.
        ServiceEntry connectionManagerService = new ServiceEntry("urn:schemas-upnp-org:service:ConnectionManager:1",
                "urn:schemas-upnp-org:service:ConnectionManager");
        stateVariable = new StateVariable("A_ARG_TYPE_ConnectionManager", "string", false);
        connectionManagerService.addStateVariable(stateVariable);
        stateVariable = new StateVariable("SinkProtocolInfo", "string", true);
        connectionManagerService.addStateVariable(stateVariable);
        stateVariable = new StateVariable("A_ARG_TYPE_ConnectionStatus", "string", false);
        stateVariable.setAllowedValues(new String[]{
                "OK", "ContentFormatMismatch", "InsufficientBandwidth", "UnreliableChannel", "Unknown"
        });
        connectionManagerService.addStateVariable(stateVariable);
        stateVariable = new StateVariable("A_ARG_TYPE_AVTransportID", "i4", false);
        connectionManagerService.addStateVariable(stateVariable);
        stateVariable = new StateVariable("A_ARG_TYPE_Direction", "string", false);
        stateVariable.setAllowedValues(new String[]{
                "Input", "Output"
        });
        connectionManagerService.addStateVariable(stateVariable);
        connectionManagerService.addStateVariable(new StateVariable("A_ARG_TYPE_RcsID", "i4", false));
        // A_ARG_TYPE_ProtocolInfo is created through the scratch variable but added without
        // allowed values.
        stateVariable = new StateVariable("A_ARG_TYPE_ProtocolInfo", "string", false);

        connectionManagerService.addStateVariable(stateVariable);
        connectionManagerService.addStateVariable(new StateVariable("A_ARG_TYPE_ConnectionID", "i4", false));
        stateVariable = new StateVariable("SourceProtocolInfo", "string", true);
        connectionManagerService.addStateVariable(stateVariable);
        stateVariable = new StateVariable("CurrentConnectionIDs", "string", true);
        connectionManagerService.addStateVariable(stateVariable);

        {
            // GetCurrentConnectionIDs has no input and returns the CurrentConnectionIDs variable
            // that setCurrentConnectionIds writes.
            actionArguments.clear();
            actionArguments.add(new ActionArgument("ConnectionIDs", ArgumentDirection.OUT,
                    connectionManagerService.getStateVariable("CurrentConnectionIDs")));
            connectionManagerService.addAction(new ActionDefinition("GetCurrentConnectionIDs", actionArguments,
                    new GetCurrentConnectionIdsHandler(this)));
            // In GetCurrentConnectionInfo, A_ARG_TYPE_ConnectionID backs both the ConnectionID
            // input and the PeerConnectionID output.
            actionArguments.clear();
            actionArguments.add(new ActionArgument("ConnectionID", ArgumentDirection.IN,
                    connectionManagerService.getStateVariable("A_ARG_TYPE_ConnectionID")));
            actionArguments.add(new ActionArgument("RcsID", ArgumentDirection.OUT,
                    connectionManagerService.getStateVariable("A_ARG_TYPE_RcsID")));
            actionArguments.add(new ActionArgument("AVTransportID", ArgumentDirection.OUT,
                    connectionManagerService.getStateVariable("A_ARG_TYPE_AVTransportID")));
            actionArguments.add(new ActionArgument("ProtocolInfo", ArgumentDirection.OUT,
                    connectionManagerService.getStateVariable("A_ARG_TYPE_ProtocolInfo")));
            actionArguments.add(new ActionArgument("PeerConnectionManager", ArgumentDirection.OUT,
                    connectionManagerService.getStateVariable("A_ARG_TYPE_ConnectionManager")));
            actionArguments.add(new ActionArgument("PeerConnectionID", ArgumentDirection.OUT,
                    connectionManagerService.getStateVariable("A_ARG_TYPE_ConnectionID")));
            actionArguments.add(new ActionArgument("Direction", ArgumentDirection.OUT,
                    connectionManagerService.getStateVariable("A_ARG_TYPE_Direction")));
            actionArguments.add(new ActionArgument("Status", ArgumentDirection.OUT,
                    connectionManagerService.getStateVariable("A_ARG_TYPE_ConnectionStatus")));
            connectionManagerService.addAction(new ActionDefinition("GetCurrentConnectionInfo", actionArguments,
                    new GetCurrentConnectionInfoHandler(this)));

            // GetProtocolInfo returns Source and Sink from the two variables that
            // setSourceProtocolInfo and setSinkProtocolInfo write.
            actionArguments.clear();
            actionArguments.add(new ActionArgument("Source", ArgumentDirection.OUT,
                    connectionManagerService.getStateVariable("SourceProtocolInfo")));
            actionArguments.add(new ActionArgument("Sink", ArgumentDirection.OUT,
                    connectionManagerService.getStateVariable("SinkProtocolInfo")));
            connectionManagerService.addAction(new ActionDefinition("GetProtocolInfo", actionArguments,
                    new GetProtocolInfoHandler(this)));
        }

        device.addService(connectionManagerService);

        // RenderingControl gets its own A_ARG_TYPE_InstanceID and LastChange, separate from the
        // AVTransport ones with the same names. Its actions therefore look up variables on
        // renderingControlService.
        ServiceEntry renderingControlService = new ServiceEntry("urn:schemas-upnp-org:service:RenderingControl:1",
                "urn:schemas-upnp-org:service:RenderingControl");
        // Volume is declared as ui2 with range 0 to 100 and step 1. It backs both the GetVolume
        // output and the SetVolume input.
        stateVariable = new StateVariable("Volume", "ui2", false);
        stateVariable.setRange("0", "100", "1");
        renderingControlService.addStateVariable(stateVariable);
        stateVariable = new StateVariable("A_ARG_TYPE_InstanceID", "ui4", false);
        renderingControlService.addStateVariable(stateVariable);
        stateVariable = new StateVariable("A_ARG_TYPE_PresetName", "string", false);
        stateVariable.setAllowedValues(
                new String[]{"FactoryDefaults", "InstallationDefaults", "Vendor defined"});
        renderingControlService.addStateVariable(stateVariable);
        // Mute is a boolean with no allowed list. It backs both the GetMute output and the SetMute
        // input.
        stateVariable = new StateVariable("Mute", "boolean", false);
        renderingControlService.addStateVariable(stateVariable);
        renderingControlService.addStateVariable(new StateVariable("LastChange", "string", true));
        // Channel allows Master, LF and RF. GetMute, GetVolume, SetMute and SetVolume take it;
        // ListPresets and SelectPreset do not.
        stateVariable = new StateVariable("A_ARG_TYPE_Channel", "string", false);
        stateVariable.setAllowedValues(new String[]{"Master", "LF", "RF"});
        renderingControlService.addStateVariable(stateVariable);
        // PresetNameList carries the same three allowed values as A_ARG_TYPE_PresetName.
        stateVariable = new StateVariable("PresetNameList", "string", false);
        stateVariable.setAllowedValues(
                new String[]{"FactoryDefaults", "InstallationDefaults", "Vendor defined"});
        renderingControlService.addStateVariable(stateVariable);

        {
            // The getters take InstanceID and Channel in and return one value.
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    renderingControlService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("Channel", ArgumentDirection.IN,
                    renderingControlService.getStateVariable("A_ARG_TYPE_Channel")));
            actionArguments.add(new ActionArgument("CurrentMute", ArgumentDirection.OUT,
                    renderingControlService.getStateVariable("Mute")));
            renderingControlService.addAction(new ActionDefinition("GetMute", actionArguments,
                    new GetMuteHandler(this)));
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    renderingControlService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("Channel", ArgumentDirection.IN,
                    renderingControlService.getStateVariable("A_ARG_TYPE_Channel")));
            actionArguments.add(new ActionArgument("CurrentVolume", ArgumentDirection.OUT,
                    renderingControlService.getStateVariable("Volume")));
            renderingControlService.addAction(new ActionDefinition("GetVolume", actionArguments,
                    new GetVolumeHandler(this)));
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    renderingControlService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("CurrentPresetNameList", ArgumentDirection.OUT,
                    renderingControlService.getStateVariable("PresetNameList")));
            // ListPresets returns the PresetNameList variable. SelectPreset takes a PresetName
            // bound to A_ARG_TYPE_PresetName.
            renderingControlService.addAction(new ActionDefinition("ListPresets", actionArguments,
                    new ListPresetsHandler(this)));
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    renderingControlService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("PresetName", ArgumentDirection.IN,
                    renderingControlService.getStateVariable("A_ARG_TYPE_PresetName")));
            renderingControlService.addAction(new ActionDefinition("SelectPreset", actionArguments,
                    new SelectPresetHandler(this)));
            // The setters take InstanceID, Channel and the desired value, all as inputs.
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    renderingControlService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("Channel", ArgumentDirection.IN,
                    renderingControlService.getStateVariable("A_ARG_TYPE_Channel")));
            actionArguments.add(new ActionArgument("DesiredMute", ArgumentDirection.IN,
                    renderingControlService.getStateVariable("Mute")));
            renderingControlService.addAction(new ActionDefinition("SetMute", actionArguments,
                    new SetMuteHandler(this)));
            actionArguments.clear();
            actionArguments.add(new ActionArgument("InstanceID", ArgumentDirection.IN,
                    renderingControlService.getStateVariable("A_ARG_TYPE_InstanceID")));
            actionArguments.add(new ActionArgument("Channel", ArgumentDirection.IN,
                    renderingControlService.getStateVariable("A_ARG_TYPE_Channel")));
            actionArguments.add(new ActionArgument("DesiredVolume", ArgumentDirection.IN,
                    renderingControlService.getStateVariable("Volume")));
            renderingControlService.addAction(new ActionDefinition("SetVolume", actionArguments,
                    new SetVolumeHandler(this)));
        }
        // Adding RenderingControl last completes the device; the setters below assume all three
        // services are present.
        device.addService(renderingControlService);
    }

    /**
     * Finds the service and variable anew on every call, with no caching, and stores the string as
     * given.
     */
    public final void setAvTransportLastChange(String value) {
        deviceRef.findService("urn:schemas-upnp-org:service:AVTransport").getStateVariable("LastChange").setValue(value);
    }

    /**
     * Writes the value that GetProtocolInfo returns as Sink.
     */
    public final void setSinkProtocolInfo(String value) {
        deviceRef.findService("urn:schemas-upnp-org:service:ConnectionManager").getStateVariable("SinkProtocolInfo").setValue(value);
    }

    /**
     * Writes the value that GetProtocolInfo returns as Source.
     */
    public final void setSourceProtocolInfo(String value) {
        deviceRef.findService("urn:schemas-upnp-org:service:ConnectionManager").getStateVariable("SourceProtocolInfo").setValue(value);
    }

    /**
     * Writes the value that GetCurrentConnectionIDs returns.
     */
    public final void setCurrentConnectionIds(String value) {
        deviceRef.findService("urn:schemas-upnp-org:service:ConnectionManager").getStateVariable("CurrentConnectionIDs").setValue(value);
    }

    /**
     * Targets RenderingControl's LastChange, not the AVTransport one written by
     * setAvTransportLastChange.
     */
    public final void setRenderingLastChange(String value) {
        deviceRef.findService("urn:schemas-upnp-org:service:RenderingControl").getStateVariable("LastChange").setValue(value);
    }
}
