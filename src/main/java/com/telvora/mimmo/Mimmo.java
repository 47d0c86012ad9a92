/*
 * Runs a Jabber instant-messaging client on a MIDP phone. It holds all screens, commands and
 * session state in static fields. startApp builds the screens and shows the intro form. Login and
 * account registration both open a JabberStream through connectToJabberServer. The stream then
 * calls back beginConversation, blockArrived and connectionTerminated. The flags online, loggingin
 * and registering, plus the non-null state of gatewayForm, decide how each incoming Iq result or
 * error is read. commandAction switches screens and sends the stanzas that JabberParser builds.
 */
package com.telvora.mimmo;

import com.siemens.mp.game.Light;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;
import com.telvora.jabber.JID;
import com.telvora.jabber.JabberDataBlock;
import com.telvora.jabber.JabberListener;
import com.telvora.jabber.JabberParser;
import com.telvora.jabber.JabberStream;
import com.telvora.jabber.datablocks.Iq;
import com.telvora.jabber.datablocks.Login;
import com.telvora.jabber.datablocks.Message;
import com.telvora.jabber.datablocks.Presence;
import com.telvora.jabber.meConnector;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * uMessanger is the main MIDlet.
 */
public class Mimmo extends MIDlet implements CommandListener, JabberListener
{
    private static final String PROGRAMNAME = "uMessenger";
    private static final String MYPROGRAMNAME = "uMessenger";
    private static final String VERSION = "1.0";
    private static final String LOGORESOURCE = "/icons/ulogoxl.png";
    private static final String LOGOALTTEXT = "vendor.example";
    private static final String ABOUTTITLE = "uMessenger 2.0 vio";
    private static final String MYURL = "www.vendor.example";
    private static final String ABOUTMESSAGE =  "uMessenger\nCopyright (c) 2003 Acme Team. Alex Sample \n"+
	                                            MYURL+" Copyright (c) 2001, John Example. All rights reserved.\n"+
	                                            ", Copyright 2000 Jane Example.";
    private static final String INTROMESSAGE = "Welcome!\n"+
	                                           "Please press login to start or press menu for options";
    /**
     * Resource part of the session: it is sent in the Login stanza and appended after the slash of
     * myJID.
     */
    private static final String RESOURCE = "JavaPhone";
    /**
     * Default TCP port for plain client connections. startApp resets serverPort to it before
     * stored settings may override it.
     */
    private static final int SERVER_PORT = 5222;

    private static final long BESTBEFORE = 1005559460000L;

    //Images
    private static Image theLogo = null;

    //Forms and Lists
    private static Form introForm;
    /**
     * Incoming and outgoing message log. Own messages are inserted under myJID, so a selected
     * entry can be told apart from a contact's message.
     */
    private static ChatList chatList;
    private static Command logoutCommand;
    private static Command gatewayCommand;
    private static Command settingsCommand;
    private static Command helpCommand;
    private static Command exitCommand;
    private static Command loginCommand;
    private static Command buddiesCommand;
    private static Command newMessageCommand;
    private static Command clearCommand;
    private static Command newAccountCommand;

    /**
     * Built lazily by loginCommand and set back to null on cancel, logout, exit and connection
     * failure, so the next login starts from a fresh form.
     */
    private static Form loginForm;
    private static TextField userTF, serverTF, passTF;
    private static ChoiceGroup savepwdCG;
    private static Command connectCommand;
    private static Command cancelLoginCommand;

    /**
     * Roster screen. It also resolves a sender's address to a JID object and answers whether a
     * bare address is already subscribed.
     */
    private static BuddyList buddyList;
    private static Command chatCommand;
    private static Command newBuddyCommand;
    private static Command editBuddyCommand;
    private static Command deleteBuddyCommand;
    private static Command getRosterCommand;

    /**
     * Single compose box that is reused for every recipient. Only its title changes to show whom
     * the text goes to.
     */
    private static TextBox  messageTB;
    private static Command sendMessageCommand;
    private static Command cancelMessageCommand;

    private static Form settingsForm;
    private static TextField maxMessagesTF, serverPortTF;
    private static ChoiceGroup viewBuddyCG, viewNamesCG;
    private static Command saveSettingsCommand;
    private static Command cancelSettingsCommand;

    private static List contactTypeList;
    private static ContactForm contactForm;
    private static Command addContactCommand;
    private static Command cancelContactCommand;

    private static RegisterForm registerForm;
    private static GatewayForm gatewayForm;
    private static Command submitCommand;
    private static Command registerCommand;
    private static Command cancelRegisterCommand;

    /**
     * Yes/No screen, used only for incoming subscription requests. The answer is applied to
     * subscribeReqSender.
     */
    private static ConfirmForm  confirmForm;
    private static Command yesCommand;
    private static Command noCommand;

    //Other Declarations
    private static Display display;
    /**
     * True only between a successful login result and logout or connection loss. blockArrived uses
     * it to tell a login result from a gateway registration result.
     */
    private static boolean online = false;
    /**
     * Own full address (user@server/resource). Set on connect and used to label sent and
     * undelivered messages in chatList.
     */
    private static JID myJID;
    /**
     * Screen to return to after a modal screen (settings, contact, gateway, confirm, compose)
     * closes. Each opening command sets it to the screen it was pressed on.
     */
    private static Displayable previousScreen;

    /**
     * Null until connectToJabberServer succeeds. Cancel, logout, exit and a failed connect set it
     * back to null, and startApp treats a non-null value as a running session.
     */
    private static JabberStream theStream;
    private static JabberParser jabberParser;
    private static MimmoStore mimmoStore;

    /**
     * Gateway address read from gatewayForm. Both the registration request and the final register
     * stanza go to it, and the success alert names it.
     */
    private static String transportJID;
    private static String username;
    private static String password;
    private static String server;
    private static int serverPort = SERVER_PORT;
    /**
     * True from Submit on the new-account form until registration succeeds, fails or is cancelled.
     * It makes beginConversation ask for registration fields instead of logging in.
     */
    private static boolean registering = false;
    /**
     * True between pressing Login on the login form and the login result. An Iq error while it is
     * set turns the login form into an abort notice.
     */
    private static boolean loggingin   = false;

    /**
     * Current reply target. The first incoming message sets it only when it is still null; later
     * it changes only when a contact or another person's chat entry is selected.
     */
    private static JID recipient = null;
    /**
     * Address of the last subscribe request. The Yes command answers this address.
     */
    private static String subscribeReqSender = null;

//----------------------------------------------------------------------------

    public Mimmo()
    {
        //Set up the Display
	    display = Display.getDisplay(this);
        //Default commands
	    loginCommand     = new Command("Login",          Command.OK,     1);
	    // A separate object from loginCommand with the same label. commandAction compares by
	    // identity, so "open login form" on introForm and "start connecting" on loginForm stay
	    // distinct actions.
	    connectCommand   = new Command("Login",          Command.OK,     1);
	    cancelLoginCommand   = new Command("Cancel",     Command.CANCEL, 2);
	    gatewayCommand       = new Command("New gateway",Command.SCREEN, 40);
        settingsCommand      = new Command("Settings",   Command.SCREEN, 50);
	    logoutCommand        = new Command("Logout",     Command.SCREEN, 60);
	    exitCommand          = new Command("Exit",       Command.SCREEN, 99);
	    helpCommand          = new Command("About",      Command.HELP,   99);
	    buddiesCommand       = new Command("Contacts",   Command.SCREEN, 3);
        newMessageCommand    = new Command("Read Msg",   Command.OK,     1);
        clearCommand         = new Command("Clear",      Command.SCREEN, 10);
        newAccountCommand    = new Command("New account",Command.SCREEN, 50);
	    addContactCommand    = new Command("Add",        Command.OK,     1);
	    cancelContactCommand = new Command("Cancel",     Command.CANCEL, 2);
        chatCommand          = new Command("Chat",           Command.SCREEN, 3);
        newBuddyCommand      = new Command("Add contact",    Command.SCREEN, 4);
        editBuddyCommand     = new Command("Edit selected contact", Command.SCREEN, 5);
        deleteBuddyCommand   = new Command("Delete selected contact", Command.SCREEN, 6);
        getRosterCommand     = new Command("Update contacts",Command.SCREEN, 10);
        sendMessageCommand   = new Command("Send",           Command.OK,     2);
        cancelMessageCommand = new Command("Cancel",         Command.CANCEL, 3);
        yesCommand           = new Command("Yes",            Command.OK,     1);
        noCommand            = new Command("No",             Command.CANCEL, 2);

	    // One parser and one store serve the whole run. The parser builds every outgoing stanza
	    // and parses replies; the store keeps account info and settings between runs.
	    jabberParser = new JabberParser();
        mimmoStore = new MimmoStore();

	    //Create logo image
	    try
        {
	        // If the image cannot be loaded, theLogo stays null. startApp then skips it, and the
	        // About alert is given a null image.
	        theLogo = Image.createImage(LOGORESOURCE);
        }
	    catch(Exception e)
        {
	        theLogo=null;
            e.printStackTrace();
        }
    }

//------------------------- MIDlet methods ------------------------------
    /**
     * Returns the display state of uMessanger to the active state.
     */
    public void startApp()
    {
        // A resume while a stream exists keeps the session, its lists and the current screen.
        if (theStream != null) return;
        // Defaults used when nothing has been saved yet: 10 messages kept, view 0 (nicknames), all
        // contacts shown, port 5222.
        int _maxMessages  = 10;
        int _viewNames    = 0;
        serverPort        = SERVER_PORT;
        boolean _viewAll  = true;

	    // loads config
        Hashtable config = mimmoStore.loadSettings();
        // An empty table means no saved settings. Otherwise all four keys are read and unboxed, so
        // the store must write them together, as saveSettings is called with all four.
        if ( !config.isEmpty())
        {
            _maxMessages = ((Integer) config.get("maxMessages")).intValue();
		    _viewNames   = ((Integer) config.get("viewNames")).intValue();
		    _viewAll     = ((Boolean) config.get("viewAll")).booleanValue();
		    serverPort   = ((Integer) config.get("serverPort")).intValue();
        }

	    // create Forms and Lists
        introForm = new Form("uMessenger2vio");
        introForm.append("Welcome! Acme Team. 2003 by Alex Sample \nPlease press login to start or press menu for options");
        if (theLogo!=null) introForm.append(theLogo);
	    introForm.addCommand(loginCommand);
        introForm.addCommand(newAccountCommand);
	    introForm.addCommand(settingsCommand);
        introForm.addCommand(helpCommand);
	    introForm.addCommand(exitCommand);
	    introForm.setCommandListener(this);

	    // The name view and message limit are applied before any message arrives. The same view
	    // index is given to buddyList so both lists label contacts alike.
	    chatList = new ChatList("Chat");
		chatList.setJIDView(_viewNames);
		chatList.setMaxMessages(_maxMessages);
	    chatList.addCommand(buddiesCommand);
        chatList.addCommand(newMessageCommand);
        chatList.addCommand(clearCommand);
        chatList.addCommand(gatewayCommand);
	    chatList.addCommand(settingsCommand);
	    chatList.addCommand(logoutCommand);
        chatList.addCommand(helpCommand);
	    chatList.addCommand(exitCommand);
	    chatList.setCommandListener(this);

	    buddyList = new BuddyList("Contacts");
		buddyList.setJIDView(_viewNames);
		buddyList.setViewAll(_viewAll);
        buddyList.addCommand(chatCommand);
        buddyList.addCommand(newBuddyCommand);
        buddyList.addCommand(editBuddyCommand);
        buddyList.addCommand(deleteBuddyCommand);
        buddyList.addCommand(getRosterCommand);
        buddyList.addCommand(gatewayCommand);
	    buddyList.addCommand(settingsCommand);
	    buddyList.addCommand(logoutCommand);
        buddyList.addCommand(helpCommand);
	    buddyList.addCommand(exitCommand);
	    buddyList.setCommandListener(this);

	    // Up to 1024 characters; constraint 0 is TextField.ANY, so any text is accepted.
	    messageTB = new TextBox("New message", "", 1024, 0);
        messageTB.addCommand(sendMessageCommand);
        messageTB.addCommand(cancelMessageCommand);
	    messageTB.setCommandListener(this);

        confirmForm = new ConfirmForm();
        confirmForm.addCommand(yesCommand);
        confirmForm.addCommand(noCommand);
	    confirmForm.setCommandListener(this);

	    // view introForm
	    display.setCurrent(introForm);
    }

    /**
     * Called when the MIDlet has been temporarily paused.
     */
    public void pauseApp()
    {
        try
        {
            // Tells the server the user is away while paused. A failure is only printed, so
            // pausing never fails.
            if (theStream != null) theStream.send(jabberParser.away());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes down the social client, by closing the JabberStream if one exists, and the store.
     *
     * @param conditional true if the MIDlet is being torn down at the request
     * of the Application Manager software.
     */
    public  void destroyApp(boolean conditional)
    {
        try
        {
            if (theStream != null)
            {
                // The stream is closed before the store. The store is closed even when no session
                // exists, while any exception is only printed.
                theStream.close();
            }
            mimmoStore.close();
        }
        catch(Exception e) { e.printStackTrace(); }
    }

//----------------------- JabberListener methods -------------------

    /**
     * Called by JabberStream when connection is ready.
     */
    public void beginConversation()
    {
        try
        {
            // The registering flag set by Submit chooses the first stanza on a new connection: a
            // login with the stored credentials, or a request for the registration fields of the
            // chosen server.
            if(!registering)
            {
                loginForm.append("Verifying Username and Password ...\n");
                theStream.send(new Login(username, password, RESOURCE));
            }
            else
            {
                theStream.send(jabberParser.registerRequest(server));
            }
        }
        catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Called by JabberStream when a new JabberDataBlock has been received.
     */
    public void blockArrived(JabberDataBlock block)
    {
        String type;
        try
        {
            if (block instanceof Iq)
            {
	            Iq iq = (Iq) block;
                Vector colChildren = iq.getChildBlocks();
                type = block.getAttribute("type");

                // A childless result that arrives while offline can only answer the Login or the
                // final register stanza. The registering flag tells which one it is.
                if (type!=null && type.equals("result") &&
                    colChildren==null && !online) //login successful
                {
		            if(!registering)
                    {
		                // Order matters here. Going online first keeps later childless results
		                // from being read as a login, the presence announces availability, and the
		                // roster request fills buddyList only after populating() has prepared it.
		                online = true;
                        loggingin = false;
		                // informs the server of your availability
		                theStream.send(new Presence());
		                // starts populating the list
                        buddyList.populating();
		                // request roster
                        theStream.send(jabberParser.rosterRequest());
                        chatList.logged(true);
		                display.setCurrent(buddyList);
		            }
                    else
                    {
                        // A registration-only connection has no further use once the account
                        // exists, so it is closed right away.
                        registering = false;
                        theStream.close();
                        display.setCurrent(new Alert("Registration OK",
		                                             "You have a new account on "+server,
		                                             null, AlertType.CONFIRMATION));
		             }
                }
                else if (type!=null && type.equals("result") &&
                         colChildren==null &&
                         online && gatewayForm!=null) //gateway registration successful
                {
                    // Clearing gatewayForm ends the gateway dialogue; the next New gateway command
                    // then builds a fresh form.
                    gatewayForm = null;
                    display.setCurrent(new Alert("Gateway OK",
                                                 "You have registered on "+transportJID,
                                                 null, AlertType.CONFIRMATION));
                }
                else if (type!=null && type.equals("error"))
                {
                    // The parser turns the error into text. The alert waits for the user because
                    // the error may end the login.
                    Alert alert = new Alert("Error", jabberParser.error(iq), null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert);
		            // On a failed login only Cancel is left on the form. Cancel then closes the
		            // stream and returns to the intro screen.
		            if(loggingin)
                    {
                        while(loginForm.size() > 0) loginForm.delete(0);
                        loginForm.append("Login aborted!\n"+"Press cancel");
		                loginForm.removeCommand(connectCommand);
                        loggingin = false;
                    }
                    else if(registering)
                    {
		                registering = false;
		            }
                }
                else if (colChildren!=null)
                {
		            // Only query children are examined. Their namespace picks either a roster
		            // update or a registration-fields reply; any other child is ignored.
		            for(int i = 0; i<colChildren.size(); i++)
                    {
                        JabberDataBlock datablock = (JabberDataBlock) colChildren.elementAt(i);
			            if(datablock.getTagName().equals("query"))
                        {
				            String namespace = datablock.getAttribute("xmlns");
				            if(namespace!=null)
                            {
                                if(namespace.equals("jabber:iq:roster"))
                                {
                                    // Handles both the reply to rosterRequest and later roster
                                    // pushes. The list is replaced and then redrawn.
                                    buddyList.updateList(jabberParser.getRoster(iq));
                                    buddyList.update();
                                }
                                else if(namespace.equals("jabber:iq:register") && type.equals("result"))
                                {
                                        // The same namespace serves account and gateway
                                        // registration. The registering flag sends the fields to
                                        // registerForm, and otherwise to the open gatewayForm.
                                        if(registering)
                                        {
                                            registerForm.setFields(jabberParser.registerResponse(datablock));
                                            if(registerForm.isRegistered())
                                            {
                                                registering = false;
                                                theStream.close();
                                                display.setCurrent(new Alert("Registration OK",
	                                                                         "You have an account on "+server,
	                                                                         null, AlertType.CONFIRMATION));
                                            }
                                            else
                                            {
                                                registerForm.confirm();
                                                registerForm.addCommand(registerCommand);
                                            }
                                        }
                                        else
                                        {
                                            // If the server reports the user as already
                                            // registered, only an alert is shown. Otherwise the
                                            // form asks for the fields and gains the Register
                                            // command.
                                            gatewayForm.setFields(jabberParser.registerResponse(datablock));
                                            if(gatewayForm.isRegistered())
                                            {
                                                display.setCurrent(new Alert("Registration OK",
	                                                                         "Gateway already registered",
	                                                                         null, AlertType.CONFIRMATION));
                                            }
                                            else
                                            {
                                                gatewayForm.confirm();
                                                gatewayForm.addCommand(registerCommand);
                                            }
                                        }
                                }
				            }
                        }
                    }
                }
            }
            else if (block instanceof Message)
            {
                Message message = (Message) block;
                type = message.getAttribute("type");
                if(type!=null && type.equals("error"))
	            {
                    // Errors returned for sent messages are logged under the user's own JID, so
                    // they appear beside what was sent.
                    chatList.insert(myJID,"Undelivered: "+jabberParser.error(message));
                }
                else
	            {
                    // searchJID turns the raw from attribute into the JID object kept in the
                    // roster, so nick and name views work for known contacts.
                    JID sender = buddyList.searchJID(message.getAttribute("from"));
                    // The reply target is taken from an incoming message only when none is set, so
                    // a conversation already chosen is not switched by another contact writing.
                    if (recipient==null)
                    {
                        recipient = sender;
                        // set title of reply TextBox: 0 nick, 1 name, otherwise JID
                        String msgTxt;
                        switch(chatList.getJIDView())
                        {
                            case 0:  { msgTxt = recipient.getNick(); break; }
                            case 1:  { msgTxt = recipient.getName(); break; }
                            default: { msgTxt = recipient.getJID();  break; }
                        }
                        messageTB.setTitle(msgTxt);
                    }

                    // Tone, vibration and backlight flash announce the message. The sleep keeps
                    // the light on for half a second and blocks this callback for that time.
                    Sound.playTone(1000, 500);
                    Vibrator.triggerVibrator(800);
                    Light.setLightOn();
                    Thread.sleep(500);
                    Light.setLightOff();

                    chatList.insert(sender,message.getBody());
                }
            }
            else if (block instanceof Presence)
            {
                Presence presence = (Presence) block;
                // Every presence updates the roster first. After that, subscribe and unsubscribe
                // types get extra handling, and the list is redrawn at the end.
                buddyList.setPresence(presence);

                if (presence.getAttribute("type")!=null)
                {
                    if (presence.getAttribute("type").equals("subscribe"))
                    {
		                subscribeReqSender = presence.getAttribute("from");
                        // Requests from gateway addresses raise no prompt. For others,
                        // previousScreen records whichever list was showing so Yes or No returns
                        // there.
                        if(subscribeReqSender!=null && !JID.isGateway(subscribeReqSender))
                        {
		                    confirmForm.setTitle("Subscription request");
                            confirmForm.setMessage("Do you authorize "+subscribeReqSender+
                                                   " to insert you in his contact list?");
                            if (chatList.isShown()) previousScreen = chatList;
                            else previousScreen = buddyList;
		                    display.setCurrent(confirmForm);
                        }
                    }
                    else if (presence.getAttribute("type").equals("unsubscribe"))
                    {
                        // An unsubscribe is acknowledged at once with unsubscribed, without asking
                        // the user.
                        theStream.send(jabberParser.unsubscribed(presence.getAttribute("from")));
                    }
                }

		        // Runs for every presence, including plain availability changes, so status shown
		        // in the list stays current.
		        buddyList.update();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /* ------------------[      end JabberListener methods       ]------------------ */

    /**
     * Handles a problem with the Connection.
     */
    public void connectionTerminated(Exception e)
    {
        // Marks the session offline. theStream is left as it is; logout, cancel or exit are what
        // set it to null.
        online = false;
        chatList.logged(false);
        if (e!=null) e.printStackTrace();
    }

    /* ------------------[     begin CommandListener methods      ]------------------ */

    /**
     * Called when user presses a command.
     */
    public void commandAction(Command c, Displayable d)
    {
        try
        {
            // Implicit selection on a list arrives as SELECT_COMMAND. The displayable tells which
            // list was used.
            if(c==List.SELECT_COMMAND)
            {
                if (d==buddyList)
                {
                    // The selected contact becomes the reply target. The title uses chatList's
                    // view index, which is kept equal to buddyList's by startApp and Save.
                    recipient = buddyList.getSelectedJID();
                    // set title of TextBox: 0 nick, 1 name, otherwise JID
                    String msgTxt;
                    switch(chatList.getJIDView())
                    {
                        case 0:  { msgTxt = recipient.getNick(); break; }
                        case 1:  { msgTxt = recipient.getName(); break; }
                        default: { msgTxt = recipient.getJID();  break; }
                    }
                    messageTB.setTitle(msgTxt);
                    previousScreen = d;
                    display.setCurrent(messageTB);
                }
                else if (d==chatList)
                {
                    JID sender = chatList.getSelectedJID();
                    // Selecting one's own message keeps the current recipient, so replying from an
                    // own line still goes to the last contact. Only another person's entry changes
                    // it.
                    if (!sender.getJID().equals(myJID.getJID())) recipient = sender;
                    // set title of TextBox: 0 nick, 1 name, otherwise JID
                    String msgTxt;
                    switch(chatList.getJIDView())
                    {
                        case 0:  { msgTxt = recipient.getNick(); break; }
                        case 1:  { msgTxt = recipient.getName(); break; }
                        default: { msgTxt = recipient.getJID();  break; }
                    }
                    messageTB.setTitle(msgTxt);
                    previousScreen = d;
                    display.setCurrent(messageTB);
                }
                else if (d==contactTypeList)
                {
                    // The selected index is the network type chosen from contactTypeList.
                    // previousScreen is not changed here, so Cancel on the contact form returns to
                    // the screen that opened the type list.
                    contactForm = new ContactForm(contactTypeList.getSelectedIndex(), server);
			        contactForm.addCommand(addContactCommand);
                    contactForm.addCommand(cancelContactCommand);
	                contactForm.setCommandListener(this);
                    display.setCurrent(contactForm);
                }
            }
	        else if(c==newMessageCommand)
            {
                if (recipient!=null)
                {
                    previousScreen = d;
                    // With a chat entry selected, its full text is shown in an alert. With none
                    // selected, the compose box opens for the current recipient.
                    if (chatList.getSelectedIndex() > -1)
                    {
                        Alert alert = new Alert(chatList.getTitle(),
                            chatList.getString(chatList.getSelectedIndex()), null, null);
				        alert.setTimeout(Alert.FOREVER);
				        display.setCurrent(alert);
                    }
                    else
                    {
	                    display.setCurrent(messageTB);
                    }
                }
                else
                    {
                    Alert alert = new Alert("Error", "Select a contact or a message to reply to!", null, AlertType.WARNING);
				    alert.setTimeout(Alert.FOREVER);
				    display.setCurrent(alert);
                }
            }
            else if(c==clearCommand)
            {
                // Empties the message log only; recipient keeps its value.
                chatList.deleteAll();
            }
            else if(c==cancelMessageCommand)
            {
			    // Drops the draft. Without a recorded previous screen the chat log is shown.
			    messageTB.setString("");
                if (previousScreen==null) display.setCurrent(chatList);
			    else display.setCurrent(previousScreen);
            }
            else if(c==sendMessageCommand)
            {
                String msgBody  = messageTB.getString();
                String msgTo    = recipient.getJID();
                // Empty text or an empty address sends nothing. The box is still cleared and the
                // chat shown below.
                if (msgBody!=null && msgTo!=null && msgBody.length()>0 && msgTo.length()>0)
                {
                    // UTF-8 encode the message body, one char per byte
                    StringBuffer smsg = new StringBuffer();
                    int b;
                    char ch;
                    int length = msgBody.length();
                    for (int i=0; i < length; i++)
                    {
                        b = msgBody.charAt(i);
                        // Each char is encoded by hand into UTF-8 byte values, one per char of
                        // smsg. Characters 1 to 127 pass unchanged.
                        if ((b >= 0x0001) && (b <= 0x007F)) {
                            ch = (char) b;
                            smsg.append(ch);
                        }
                        // Two bytes for 0x80 to 0x7FF, and for 0 as well. For example 'é' (0xE9)
                        // becomes 0xC3 (0xC0|3) and 0xA9 (0x80|0x29); 0 becomes 0xC0 0x80.
                        if (((b >= 0x0080) && (b <= 0x07FF)) || b == 0x0000) {
                            ch = (char) (0xC0 | ((b>>6) & 0x1F));
                            smsg.append(ch);
                            ch = (char) (0x80 | (b & 0x3F));
                            smsg.append(ch);
                        }
                        // Three bytes for the rest of the char range. For example '€' (0x20AC)
                        // becomes 0xE2, 0x82 and 0xAC.
                        if ((b >= 0x0800) && (b <= 0xFFFF)) {
                            ch = (char) (0xE0 | ((b >>12) & 0x0F));
                            smsg.append(ch);
                            ch = (char) (0x80 | ((b >>6) & 0x3F));
                            smsg.append(ch);
                            ch = (char) (0x80 | (b & 0x3F));
                            smsg.append(ch);
                        }
                    }

                    // The encoded string is sent, so the message body holds the UTF-8 byte values,
                    // one per char.
                    theStream.send(new Message(msgTo, smsg.toString()));

                    // The log stores the typed text, not the encoded copy, so it shows as entered.
                    chatList.insert(myJID,msgBody);
                }

                messageTB.setString("");
                display.setCurrent(chatList);
            }
            else if(c==buddiesCommand)
            {
			    display.setCurrent(buddyList);
		    }
            else if(c==chatCommand)
            {
			    display.setCurrent(chatList);
		    }
            else if(c==loginCommand)
            {
                // Fields are refilled from the store on every press. They are placed on a form
                // only when loginForm is rebuilt.
                userTF   = new TextField("Username *", mimmoStore.loadUsername(), 32, 0);
                passTF   = new TextField("Password *", mimmoStore.loadPassword(), 32, TextField.PASSWORD);
                serverTF = new TextField("Server",     mimmoStore.loadServer(),   32, 0);
                if (loginForm==null)
                {
                    loginForm = new Form("Login");
                    savepwdCG = new ChoiceGroup("Save password?",ChoiceGroup.EXCLUSIVE);
                    savepwdCG.append("yes",null);
                    savepwdCG.append("no",null);
                    loginForm.append(userTF);
                    loginForm.append(passTF);
                    loginForm.append(serverTF);
                    loginForm.append(savepwdCG);
                    loginForm.addCommand(connectCommand);
                    loginForm.addCommand(cancelLoginCommand);
                    loginForm.setCommandListener(this);
                }
                display.setCurrent(loginForm);
            }
            else if(c==connectCommand)
            {
                username = userTF.getString();
                password = passTF.getString();
                server   = serverTF.getString();
                // Index 0 of the choice group is "yes". The flag is passed to the store together
                // with the account info.
                boolean savepwd     = savepwdCG.isSelected(0);
                if (username!=null && password!=null && username.length()>0 && password.length()>0)
                {
                    // A server name shorter than four characters, such as "a.b", is replaced by
                    // jabber.org.
                    if (server==null || server.length()<4) server="jabber.org";
                    myJID = new JID(username+"@"+server+'/'+RESOURCE);
                    // save account info
                    mimmoStore.saveAccountInfo(username, server, password, savepwd);
                    // login message
                    while(loginForm.size() > 0) loginForm.delete(0);
                    // The flag is set before connecting, so an Iq error during login is shown as a
                    // login abort.
                    loggingin = true;
                    loginForm.append("Connecting to "+server+" ...\n");
                    // A second press while connecting replaces the first stream, so it is closed.
                    if (theStream != null) theStream.close();
                    connectToJabberServer();
                }
                else
                {
                    display.setCurrent(new Alert("Error", "Insert username and password!", null, AlertType.ERROR));
                }
            }
            else if(c==getRosterCommand)
            {
	            // The reply arrives later through blockArrived. The update here only redraws the
	            // list as it is now.
	            theStream.send(jabberParser.rosterRequest());
                buddyList.update();
            }
            else if (c==settingsCommand)
            {
                previousScreen = d;
		        // The form is built once and reused after Save, keeping the saved entries. Cancel
		        // sets it to null, so the next open rebuilds it from current values.
		        if (settingsForm==null)
                {
		            settingsForm = new Form("Settings");
		            // Numeric, at most two characters, which limits the kept message count to two
		            // digits.
		            maxMessagesTF = new TextField("Max msgs",
                                                  Integer.toString(chatList.getMaxMessages()),
                                                  2, TextField.NUMERIC);
			        viewBuddyCG = new ChoiceGroup("View", ChoiceGroup.EXCLUSIVE);
			        viewBuddyCG.append("all contacts",null);
			        viewBuddyCG.append("online contacts",null);
			        if ( buddyList.isViewAll() ) viewBuddyCG.setSelectedIndex(0, true);
			        else viewBuddyCG.setSelectedIndex(1, true);
			        viewNamesCG = new ChoiceGroup("View", ChoiceGroup.EXCLUSIVE);
			        viewNamesCG.append("Nicks",null);
			        viewNamesCG.append("Names",null);
			        viewNamesCG.append("JIDs",null);
			        viewNamesCG.setSelectedIndex(chatList.getJIDView(), true);
                    // At most four digits, so the port field takes values up to 9999.
                    serverPortTF = new TextField("Server Port:",Integer.toString(serverPort), 4, TextField.NUMERIC);
			        settingsForm.append(maxMessagesTF);
			        settingsForm.append(viewBuddyCG);
			        settingsForm.append(viewNamesCG);
                    settingsForm.append(serverPortTF);
                    saveSettingsCommand   = new Command("Save",   Command.OK,     1);
                    cancelSettingsCommand = new Command("Cancel", Command.CANCEL, 2);
			        settingsForm.addCommand(saveSettingsCommand);
		            settingsForm.addCommand(cancelSettingsCommand);
			        settingsForm.setCommandListener(this);
                }
		        display.setCurrent(settingsForm);
            }
            else if (c==saveSettingsCommand)
            {
		        // An empty or non-numeric entry makes parseInt throw. The outer catch then shows
		        // an Exception alert, and nothing from this Save, including the store, is applied
		        // after that point.
		        int _maxMessages = Integer.parseInt(maxMessagesTF.getString());
			    chatList.setMaxMessages(_maxMessages);
                boolean _viewAll = viewBuddyCG.getSelectedIndex()==0;
			    buddyList.setViewAll(_viewAll);
                int _viewNames   = viewNamesCG.getSelectedIndex();
			    buddyList.setJIDView(_viewNames);
			    chatList.setJIDView(_viewNames);
                serverPort = Integer.parseInt(serverPortTF.getString());

                // All four values are saved together, matching the four keys startApp reads back.
                mimmoStore.saveSettings(_maxMessages, _viewNames, _viewAll, serverPort);

			    buddyList.update();
			    display.setCurrent(previousScreen);
            }
            else if (c==cancelSettingsCommand)
            {
                // Dropping the form discards edited but unsaved values; the next open shows the
                // current settings.
                settingsForm = null;
		        display.setCurrent(previousScreen);
            }
            else if (c==newBuddyCommand)
            {
                previousScreen = d;
		        if (contactTypeList==null)
                {
	                // Built once and reused. Being IMPLICIT, a selection reaches commandAction as
	                // SELECT_COMMAND, while the Add command takes the branch under
	                // addContactCommand.
	                contactTypeList = new List("Choose contact type", List.IMPLICIT);
                    contactTypeList.append("Jabber", null);
                    contactTypeList.append("ICQ", null);
                    contactTypeList.append("Yahoo!", null);
                    contactTypeList.append("MSN", null);
                    contactTypeList.append("AIM", null);
			        contactTypeList.addCommand(addContactCommand);
                    contactTypeList.addCommand(cancelContactCommand);
	                contactTypeList.setCommandListener(this);
                }
                display.setCurrent(contactTypeList);
            }
            else if (c==editBuddyCommand)
            {
                previousScreen = d;
		        contactForm = new ContactForm(buddyList.getSelectedJID());
                contactForm.addCommand(addContactCommand);
                contactForm.addCommand(cancelContactCommand);
	            contactForm.setCommandListener(this);
                display.setCurrent(contactForm);
            }
            else if (c==deleteBuddyCommand)
            {
		        // Unsubscribes first, then removes the roster item. Nothing here edits buddyList;
		        // it changes when the server's roster reply or push reaches blockArrived.
		        String jid = buddyList.getSelectedJIDString();
                theStream.send(jabberParser.unsubscribe(jid));
                theStream.send(jabberParser.rosterRemove(jid));
		    }
            else if (c==addContactCommand)
            {
                if (d==contactTypeList)
                {
                    // Unlike plain selection, Add records the type list as previousScreen, so
                    // Cancel on the contact form returns to the type list.
                    previousScreen = d;
			        contactForm = new ContactForm(contactTypeList.getSelectedIndex(), server);
			        contactForm.addCommand(addContactCommand);
                    contactForm.addCommand(cancelContactCommand);
	                contactForm.setCommandListener(this);
                    display.setCurrent(contactForm);
                }
                else
                {
                    // The roster item is set first. A subscription request goes only to a bare
                    // user@host not yet subscribed, so editing an existing contact sends no second
                    // request.
                    JID jid = contactForm.getJID();
			        theStream.send(jabberParser.rosterSet(jid));
			        if (!buddyList.isSubscribed(jid.getUserHost()))
                    {
			            theStream.send(jabberParser.subscribe(jid.getUserHost()));
			        }
		            display.setCurrent(buddyList);
                }
            }
            else if (c==cancelContactCommand)
            {
		        contactForm = null;
		        display.setCurrent(previousScreen);
		    }
            else if (c==yesCommand)
            {
                // Accepts the request. If the user is not yet subscribed to the requester, a
                // request in the other direction is sent as well.
                theStream.send(jabberParser.subscribed(subscribeReqSender));
                if (!buddyList.isSubscribed(subscribeReqSender))
                {
		            theStream.send(jabberParser.subscribe(subscribeReqSender));
                }
		        display.setCurrent(previousScreen);
            }
            else if (c==noCommand)
            {
		        display.setCurrent(previousScreen);
		    }
            else if (c==cancelLoginCommand)
            {
		        while(loginForm.size() > 0) loginForm.delete(0);
		        // Clearing the flag keeps a later Iq error from being treated as a login abort.
		        loggingin = false;
		        loginForm = null;
		        // Ends the connection that is being set up, or that a failed login left open.
		        if (theStream != null) theStream.close();
		        theStream = null;
		        display.setCurrent(introForm);
            }
            else if (c==logoutCommand)
	        {
		        // Logout is sent before the stream closes. Both lists are emptied so the next
		        // login starts from a blank roster and log.
		        theStream.send(jabberParser.logout());
                theStream.close();
		        chatList.logged(false);
		        online = false;
		        loginForm = null;
		        theStream = null;
                chatList.deleteAll();
                buddyList.deleteAll();
		        display.setCurrent(introForm);
	        }
            else if (c==submitCommand)
            {
                if (registerForm!=null)
                {
		            // registering is set before connecting, so beginConversation asks this server
		            // for its registration fields. Removing Submit stops a second connection from
		            // the same form.
		            server    = registerForm.getServer();
		            registering = true;
                    registerForm.removeCommand(submitCommand);
		            registerForm.connect();
                    // The form stays on screen. Setting the screen that is already current leaves
                    // MicroEmulator's form without focus, and its next key press kills the UI.
                    connectToJabberServer();
                }
                else
                {
                    // Submit exists only on registerForm, so this branch runs only if the form was
                    // dropped while still shown; the failure note goes on the intro screen.
                    registering = false;
                    introForm.append("\nRegistration failed.\n");
                    display.setCurrent(introForm);
                }
            }
            else if (c==newAccountCommand)
            {
		        // The form and its three commands are made once per registration. Cancel or a
		        // completed registration sets registerForm to null, so the next press rebuilds
		        // them.
		        if (registerForm==null)
                {
		            registerForm = new RegisterForm("New account");
                    submitCommand   = new Command("Submit",    Command.OK,     1);
                    registerCommand = new Command("Register",  Command.OK,     1);
                    cancelRegisterCommand = new Command("Cancel", Command.CANCEL, 2);
                    registerForm.addCommand(submitCommand);
                    registerForm.addCommand(cancelRegisterCommand);
	                registerForm.setCommandListener(this);
                }
		        display.setCurrent(registerForm);
            }
            else if (c==registerCommand && d==registerForm)
	       	{
		         // check() validates the entered fields. Only when it passes is the register
		         // stanza sent to the server chosen on Submit.
		         if (registerForm.check())
                 {
                     // The screen is set before sending, so a fast reply's alert is not covered.
			         display.setCurrent(introForm);
                     theStream.send(jabberParser.register(registerForm.getFields(), server));
		             // Dropping the form means the success alert from blockArrived is the final
		             // step and New account starts over.
		             registerForm = null;
		         } else display.setCurrent(new Alert("Registration error", "Check username and password!", null, AlertType.ERROR));
	        }
            else if (c==registerCommand && d==gatewayForm)
            {
		         if (gatewayForm.check())
                 {
			         display.setCurrent(previousScreen);
                     // Sends the filled fields to the gateway. The success or error reply is
                     // handled in blockArrived while gatewayForm is still set.
                     theStream.send(jabberParser.register(gatewayForm.getFields(), transportJID));
		         } else
			         display.setCurrent(new Alert("Registration error", "Check username and password!", null, AlertType.ERROR));
            }
            else if (c==cancelRegisterCommand && d==registerForm)
       		{
		         // Also closes the registration stream if Submit had connected, so no
		         // half-finished session remains.
		         registerForm = null;
		         registering = false;
		         if (theStream != null) theStream.close();
		         display.setCurrent(introForm);
            }
            else if (c==cancelRegisterCommand && d==gatewayForm)
       		{
		         // Only the form is dropped; the logged-in session and its stream continue.
		         gatewayForm = null;
		         display.setCurrent(previousScreen);
            }
            else if (c==gatewayCommand)
            {
		         // The same command both opens the form and, once the form exists, asks the chosen
		         // gateway for its registration fields.
		         if (gatewayForm==null)
                 {
                     // previousScreen is recorded only when opening, so Cancel returns to the list
                     // the gateway dialogue started from.
                     previousScreen = d;
                     gatewayForm = new GatewayForm("Gateway",server);
                     registerCommand = new Command("Register",  Command.OK,     1);
                     cancelRegisterCommand = new Command("Cancel", Command.CANCEL, 2);
                     // The form gets New gateway as its confirm action; pressing it there takes
                     // the else branch below.
                     gatewayForm.addCommand(gatewayCommand);
                     gatewayForm.addCommand(cancelRegisterCommand);
                     gatewayForm.setCommandListener(this);
		             display.setCurrent(gatewayForm);
                 }
                 else
                 {
                     // Pressed on the form, which stays on screen (see Submit).
                     transportJID = gatewayForm.getTransport();
                     // Removed after one request so the fields are not requested twice; the reply
                     // then adds Register to the form.
                     gatewayForm.removeCommand(gatewayCommand);
                     theStream.send(jabberParser.registerRequest(transportJID));
                }
            }
            else if (c==helpCommand)
            {
		        Alert about = new Alert("uMessenger 1.0 vio",
		                                "Design for Siemens Mobile Phone Copyright (c) 2003, Acme Team. Alex Sample \nThis software contains a modified version of KvmJab, Copyright 2000 Jane Example and based on uMessanger by Vendor",
		                                theLogo, AlertType.INFO);
                // Stays until dismissed, after which the display returns to the screen that was
                // current before.
                about.setTimeout(Alert.FOREVER);
                display.setCurrent(about);
            }
            else if (c==exitCommand)
            {
                // Logs out and closes only when a session exists; without one, the exit goes
                // straight to teardown.
                if (theStream != null)
                {
		            theStream.send(jabberParser.logout());
                    theStream.close();
                }
                if (chatList  != null) chatList.logged(false);
		        online = false;
		        loginForm = null;
		        theStream = null;
                // destroyApp finds theStream already null, so it only closes the store before the
                // MIDlet reports itself destroyed.
                destroyApp(false);
                notifyDestroyed();
            }
        }
        catch(Exception e)
        {
            display.setCurrent(new Alert("Exception", e.toString(), null, AlertType.ERROR));
            e.printStackTrace();
        }
    }
    private void connectToJabberServer()
    {
        try
        {
            // Uses the current server and serverPort. The listener is set after the stream is
            // built, and beginConversation then sends the first stanza.
            theStream = new JabberStream(new meConnector(server, serverPort));
            theStream.setJabberListener(this);
        }
        catch(Exception e)
        {
            // Resets every session flag and form so the next Login or New account starts from
            // scratch on the intro screen, which shows the failure note.
            registering   = false;
            registerForm  = null;
            loggingin     = false;
            loginForm     = null;
            online        = false;
            theStream     = null;

            introForm.append("\nConnection failed! Retry later.\n");
            display.setCurrent(introForm);

            e.printStackTrace();
        }
    }
}
