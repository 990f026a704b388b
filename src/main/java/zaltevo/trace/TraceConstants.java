/*
 * Defines an integer trace flag for each traced area of the program and a table, TRACE_COMPONENTS,
 * that pairs each flag with a short log name and a longer description. The flags run from 0
 * through 64 with no gaps or repeats. The table rows appear in the same order as the flag values,
 * so the row at index n holds flag n; for example TRACE_COMPONENTS[14] is the Recovery Guru row. A
 * new flag keeps this match only if it takes the next value, 65, and its row is appended at the
 * end of the table. Interface fields are implicitly public, static and final, so an implementing
 * class can use these names unqualified.
 */
package zaltevo.trace;

/**
 * Contains the trace component constants.
 */
public
interface TraceConstants
{
    // JAL-level trace flags
    static final int JAL = 0;
    /**
     * JAL_DETAIL shares the log name "JAL" with JAL, and only the description "JAL Detail" tells
     * the two rows apart, so the log name is not a unique key.
     */
    static final int JAL_DETAIL = 1;


    // SAM Agent trace flags
    static final int AGENT = 2;
    /**
     * As with the JAL pair, AGENT and AGENT_DETAIL both log under "Agent" and differ only in
     * description.
     */
    static final int AGENT_DETAIL = 3;


    // JRPC trace flags
    static final int JRPC = 4;
    /**
     * Unlike the detail pairs, JRPC_IN and JRPC_OUT get log names of their own, "JRPC-In" and
     * "JRPC-Out", separate from the plain "JRPC".
     */
    static final int JRPC_IN = 5;
    /**
     * Value 6 ends the JRPC group, and DMV_ERRORS continues the sequence at 7.
     */
    static final int JRPC_OUT = 6;


    // DMV trace flags
    static final int DMV_ERRORS = 7;


    // SAM Main trace flags
    static final int SAM_MAIN = 8;
    /**
     * SAM_MAIN_PHYSICAL logs under its own name, "SAM Physical", rather than sharing "SAM Main".
     */
    static final int SAM_MAIN_PHYSICAL = 9;


    // Create Vol trace flags
    static final int CREATEVOLUME = 10;


    // Event Viewer flags
    static final int EVENTVIEWER = 11;


    // Performance Monitor flags
    static final int PERFMON = 12;
    /**
     * PERFMON_DETAIL logs under "PerfMon" just as PERFMON does, so the two are told apart only by
     * description.
     */
    static final int PERFMON_DETAIL = 13;


    // Recovery Guru flags
    static final int RECGURU = 14;


    // Script Engine flags
    static final int SCRIPT = 15;


    // Download flags
    static final int DOWNLOAD = 16;


    // Storage Pools flags
    static final int POOLS = 17;
    /**
     * POOLS_DETAIL shares the log name "StoragePools" with POOLS.
     */
    static final int POOLS_DETAIL = 18;


    // DMV Internal
    static final int NP_GENERAL = 19;
    /**
     * NP_LM and NP_SAI log as "NP-LM" and "NP-Device", while NP_GENERAL logs as "NodeProvider";
     * all four flags in this group carry descriptions that begin "DMV Internal:".
     */
    static final int NP_LM = 20;
    static final int NP_SAI = 21;
    /**
     * DATASTORE (22) logs as "DataStore" and is a separate flag from DCT_DATASTORE (56).
     */
    static final int DATASTORE = 22;

    // SA device coupler and status monitor
    static final int SADEVICECOUPLER = 23;
    /**
     * Both the coupler flag and the monitor flag use the constant's spelling as both log name and
     * description.
     */
    static final int SASTATUSMONITOR = 24;

    // DisplayManagerView flags
    static final int DMV_NODE_STATES = 25;
    /**
     * The DMV flags from 25 to 44 split by description prefix: 25 to 29 are "DMV Events:", 30 to
     * 34 are "DMV Display:", 35 to 43 are "DMV Op:", and 44 is just "DMV:".
     */
    static final int DMV_EDGE_STATES = 26;
    static final int DMV_DOMAIN_CHANGES = 27;
    static final int DMV_PROGRESS_EVENTS = 28;
    /**
     * DMV_ALERT_EVENTS (29) is the alert event trace, logged as "DMV Alert Evt", while DMV_ALERTS
     * (43) is the alert setting operation, logged as "DMV Alert".
     */
    static final int DMV_ALERT_EVENTS = 29;
    /**
     * DMV_ACTIONS logs as "DMV Menus", and its description covers both the toolbar and the menus.
     */
    static final int DMV_ACTIONS = 30;
    static final int DMV_TREE = 31;
    static final int DMV_TABLE = 32;
    static final int DMV_OVERALL_HEALTH = 33;
    /**
     * DMV_PROGRESS (34) traces the progress label and bar, which is separate from the progress
     * event flag DMV_PROGRESS_EVENTS (28).
     */
    static final int DMV_PROGRESS = 34;
    static final int DMV_ADD = 35;
    static final int DMV_REMOVE = 36;
    static final int DMV_COMMENT = 37;
    static final int DMV_AUTO_DISCOVERY = 38;
    static final int DMV_RESCAN = 39;
    static final int DMV_MANAGE = 40;
    static final int DMV_SCRIPT = 41;
    static final int DMV_HELP = 42;
    static final int DMV_ALERTS = 43;
    /**
     * DMV_FOCUS (44) closes the contiguous DMV range, and the next group starts at 45.
     */
    static final int DMV_FOCUS = 44;


    // Feature Broker
    static final int FEATURE_BROKER = 45;


    // Persistent Monitor
    static final int DMV_PM = 46;


    // System Logger errors
    static final int LOGGER_ERRORS = 47;


    // OpenView Integration
    static final int OVW_INTGR = 48;


    // Huron Configuration parameters
    // These are deprecated.
    static final int HURON_DCT              = 49;
    /**
     * All four deprecated HURON_DCT flags, 49 to 52, log under the single name "DCT Main-old" and
     * differ only in description.
     */
    static final int HURON_DCT_SNMP         = 50;
    static final int HURON_DCT_GUI          = 51;
    static final int HURON_DCT_ERROR        = 52;


    // Newer Huron Configuration parameters
    static final int DCT_MAIN               = 53;
    /**
     * Unlike the shared "DCT Main-old" of 49 to 52, each of the DCT flags 53 to 58 has a distinct
     * log name such as "DCT Copyset".
     */
    static final int DCT_COPYSET            = 54;
    static final int DCT_SNMP               = 55;
    static final int DCT_DATASTORE          = 56;
    static final int DCT_SELECT             = 57;
    /**
     * DCT_TRANSPORT (58) ends the DCT group, and each remaining flag from 59 to 64 has a section
     * of its own. RVM at 64 is the highest value and its row is the last in TRACE_COMPONENTS, so
     * the table holds 65 rows.
     */
    static final int DCT_TRANSPORT          = 58;

    // State Capture
    static final int STATE_CAPTURE          = 59;

    // Reset Controller
    static final int RESET_CONTROLLER       = 60;

    // Increase Capacity
    static final int INCREASE_CAPACITY      = 61;

    // RLS
    static final int RLS                    = 62;

    // Snapshot
    static final int SNAPSHOT               = 63;

    // RVM
    static final int RVM			= 64;


    // Each component's log name and description.
    static TraceComponent [] TRACE_COMPONENTS =
    {
        new TraceComponent( JAL, "JAL", "JAL" ),
        new TraceComponent( JAL_DETAIL, "JAL",       "JAL Detail" ),
        new TraceComponent( AGENT,      "Agent",     "RPC-UTM Agent" ),
        new TraceComponent( AGENT_DETAIL,      "Agent",     "RPC-UTM Agent Detail" ),
        new TraceComponent( JRPC,       "JRPC",      "JRPC" ),
        new TraceComponent( JRPC_IN,    "JRPC-In",   "JRPC Raw Data In" ),
        new TraceComponent( JRPC_OUT,   "JRPC-Out",  "JRPC Raw Data Out" ),
        new TraceComponent( DMV_ERRORS, "DMV Errors","DMV Errors and Exceptions" ),
        new TraceComponent( SAM_MAIN,   "SAM Main",  "SAM Main" ),
        new TraceComponent( SAM_MAIN_PHYSICAL, "SAM Physical",  "SAM Main Physical View" ),
        new TraceComponent( CREATEVOLUME, "CreateVol",  "Create Volume" ),
        new TraceComponent( EVENTVIEWER, "EventViewer",  "Event Viewer" ),
        new TraceComponent( PERFMON, "PerfMon",  "Performance Monitor" ),
        new TraceComponent( PERFMON_DETAIL, "PerfMon",  "Performance Monitor Detail" ),
        new TraceComponent( RECGURU, "RecGuru",  "Recovery Guru" ),
        new TraceComponent( SCRIPT, "ScriptEngine",  "Script Engine" ),
        new TraceComponent( DOWNLOAD, "Download",  "Download" ),
        new TraceComponent( POOLS, "StoragePools",  "Storage Pools" ),
        new TraceComponent( POOLS_DETAIL, "StoragePools",  "Storage Pools Detail" ),
        new TraceComponent( NP_GENERAL, "NodeProvider",  "DMV Internal: General" ),
        new TraceComponent( NP_LM, "NP-LM",  "DMV Internal: Link Monitor" ),
        new TraceComponent( NP_SAI, "NP-Device",  "DMV Internal: Device Interaction" ),
        new TraceComponent( DATASTORE, "DataStore",  "DMV Internal: Data Store" ),
        new TraceComponent( SADEVICECOUPLER, "SADeviceCoupler",  "SADeviceCoupler" ),
        new TraceComponent( SASTATUSMONITOR, "SAStatusMonitor",  "SAStatusMonitor" ),
        new TraceComponent( DMV_NODE_STATES, "DMV Node State",  "DMV Events: Node State" ),
        new TraceComponent( DMV_EDGE_STATES, "DMV Edge State",  "DMV Events: Edge State" ),
        new TraceComponent( DMV_DOMAIN_CHANGES, "DMV Domain Change",  "DMV Events: Domain Changes" ),
        new TraceComponent( DMV_PROGRESS_EVENTS, "DMV Progress Evt",  "DMV Events: Progress" ),
        new TraceComponent( DMV_ALERT_EVENTS, "DMV Alert Evt",  "DMV Events: Alerts" ),
        new TraceComponent( DMV_ACTIONS, "DMV Menus", "DMV Display: Toolbar and Menus" ),
        new TraceComponent( DMV_TREE, "DMV Tree", "DMV Display: Tree" ),
        new TraceComponent( DMV_TABLE, "DMV Table", "DMV Display: Table" ),
        new TraceComponent( DMV_OVERALL_HEALTH, "DMV Health", "DMV Display: Overall Health" ),
        new TraceComponent( DMV_PROGRESS, "DMV Progress", "DMV Display: Progress Label/Bar" ),
        new TraceComponent( DMV_ADD, "DMV Add", "DMV Op: Add Device" ),
        new TraceComponent( DMV_REMOVE, "DMV Remove", "DMV Op: Remove Device" ),
        new TraceComponent( DMV_COMMENT, "DMV Comment", "DMV Op: Edit Comment" ),
        new TraceComponent( DMV_AUTO_DISCOVERY, "DMV AutoDisc", "DMV Op: Automatic Discovery" ),
        new TraceComponent( DMV_RESCAN, "DMV Rescan", "DMV Op: Rescan Server" ),
        new TraceComponent( DMV_MANAGE, "DMV Manage", "DMV Op: Manage Device" ),
        new TraceComponent( DMV_SCRIPT, "DMV Script", "DMV Op: Script Launch" ),
        new TraceComponent( DMV_HELP, "DMV Help", "DMV Op: Online Help" ),
        new TraceComponent( DMV_ALERTS, "DMV Alert", "DMV Op: Alert Setting" ),
        new TraceComponent( DMV_FOCUS, "DMV Focus", "DMV: Focus Request Attempts" ),
        new TraceComponent( FEATURE_BROKER, "Feature Broker", "Feature Broker" ),
        new TraceComponent( DMV_PM, "DMV Persistent Monitor", "DMV Persistent Monitor" ),
        new TraceComponent( LOGGER_ERRORS, "System Logger Errors",
            "System Logger Errors and Exceptions" ),
        new TraceComponent( OVW_INTGR, "OVW Integration", "OpenView Integration" ),
        new TraceComponent( HURON_DCT, "DCT Main-old", "Huron Config: Main -- deprecated"),
        new TraceComponent( HURON_DCT_SNMP, "DCT Main-old", "Huron Config: SNMP -- deprecated" ),
        new TraceComponent( HURON_DCT_GUI, "DCT Main-old", "Huron Config: GUI -- deprecated" ),
        new TraceComponent( HURON_DCT_ERROR, "DCT Main-old", "Huron Config: Error -- deprecated"),
        new TraceComponent( DCT_MAIN,        "DCT Main",     "Huron Config: Main Window"),
        new TraceComponent( DCT_COPYSET,     "DCT Copyset",  "Huron Config: Copyset Ops"),
        new TraceComponent( DCT_SNMP,        "DCT SNMP",     "Huron Config: SNMP" ),
        new TraceComponent( DCT_DATASTORE,   "DCT Datastore", "Huron Config: Datastore Ops"),
        new TraceComponent( DCT_SELECT,      "DCT Select Huron", "Huron Config: Huron Selection"),
        new TraceComponent( DCT_TRANSPORT,   "DCT Transport", "Huron Config: Transport"),
        new TraceComponent( STATE_CAPTURE,   "State Capture", "State Capture"),
        new TraceComponent( RESET_CONTROLLER,   "Reset Cntrl", "Reset Controller"),
        new TraceComponent( INCREASE_CAPACITY,  "Increase Capacity", "Increase Capacity"),
        new TraceComponent( RLS,             "RLS", "RLS"),
        new TraceComponent( SNAPSHOT,        "Snapshot", "Create Snapshot"),
        new TraceComponent( RVM,	     "Remote Volume Mirroring", "Remote Volume Mirroring"),
    };
}
