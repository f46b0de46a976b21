/*
 * Elects one serving node from an ordered list of host addresses and keeps the other nodes
 * connected to it over TCP, with index 0 of the list as primary. At start a node tries to connect
 * to each other listed host on one port. The first success makes it a client, read by a
 * ClientObject thread; if every host fails, it binds a ServerObject, which runs a ServerRead and a
 * keep-alive ServerWrite for each accepted socket. Packages that start with the HEADER marker
 * carry a command; all other packages go to the RedandantListener. The outer thread's run loop
 * wakes every 100 ms: it ages the shared timeout counter, which reader threads reset on
 * keep-alives, and acts on m_redStatus, which reader threads set to ask for a restart or for going
 * online. A primary that finds another node serving sends it a release request; the primary then
 * comes online as server and the other node restarts.
 */
package Redundancy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class Redundancy_2
        extends Thread
{
    /**
     * Commands are the two bytes after HEADER, low byte first; 255 is both the primary's release
     * request and the echo that answers it, and only the echo adds a two-byte status.
     */
    int CMD_CHANGE_TO_BACKUP_UNIT = 255; //向主机发送数据修改备机
    int CMD_KEEP_ALIVE = 254; //保持连接

    byte[] HEADER = {-6, -1}; //数据头标志

    /**
     * Two marker bytes plus the two-byte command, so 4; a keep-alive is exactly this long.
     */
    int HEADER_LENGTH = HEADER.length + 2;
    /**
     * Static, so the latest constructed instance sets it for all; it is the connect attempt count
     * per host, and -1 makes initialize return 1 without detecting anything.
     */
    static int CONNECT_TIMEOUT_TIMES;
    /**
     * Size of every receive buffer; readPackage fills up to HEADER_LENGTH plus the larger add
     * count, so it must be at least 8 for ServerRead and 6 for ClientObject.
     */
    int PACKAGE_MAX_SIZE;
    int STATUS_NORMAL = -1; //系统正常状态
    int STATUS_RESTART = 0; //系统重新启动
    int STATUS_ONLINE = 1; //服务器上线
    int STATUS_TIMEOUT = 2; //连接超时
    /**
     * Written by reader threads, detectRedundancy and restart, but read and acted on only in run.
     */
    int m_redStatus = STATUS_NORMAL;
    /**
     * Milliseconds since the last keep-alive, aged by run; -1 stops the count, and reader threads
     * reset it to 0.
     */
    volatile int timeout = -1; //超时时间
    ClientObject m_clientObj = null; //从服务器向主机发起数据
    ServerObject m_serverObj = null; //主服务器接收数据
    int m_port;
    ArrayList m_redundantList = new ArrayList(); //主机IP列表
    String m_localIp; //本机IP
    /**
     * Position of this host in m_redundantList; 0 marks the primary.
     */
    int m_localhostIndex = -1;

    RedandantListener m_listener = null;
    ServerSocket aliveSocket = null;

    /**
     * port is used both to listen and to connect, timesout is the number of attempts per host and
     * nMax is the buffer size. On return the node is already serving or connected, and the run
     * thread has started unless a -1 special value was given.
     */
    public Redundancy_2(int port, int timesout, int nMax, ArrayList redundantlist, RedandantListener pListener) throws RedundantException
    {
        m_port = port;
        CONNECT_TIMEOUT_TIMES = timesout;
        PACKAGE_MAX_SIZE = nMax;
        m_redundantList.addAll(redundantlist);
        m_listener = pListener;
        try
        {
            // Compared as text with the list entries, so the list must hold the address in exactly
            // this form.
            m_localIp = InetAddress.getLocalHost().getHostAddress();
            if (!checkLocalhostIp(m_redundantList)) { // 检查redundant列表中有否本机IP
                throw new RedundantException("Redundancy System abort, localhost IP is not in redundant queue!");
            }
            if (initialize() < 0) { //初始化数据，检测
                throw new RedundantException("Redundancy System initialize falied: IOException occured, work in single mode");
            }
            try
            {
                // A bind failure is ignored and leaves aliveSocket null.
                aliveSocket = new ServerSocket(58639);
            }
            catch (Exception ex1)
            {
            }
        }
        catch (UnknownHostException ex) {
            throw new RedundantException("Cannot get localhost IP, redundacy not initialize");
        }
        catch (RedundantException ex) {
            throw ex;
        }
    }

    /**
     * Reads len bytes from nstart as an unsigned little-endian integer: {0x34, 0x12} gives 0x34 +
     * 0x12*256 = 4660. The mask turns a byte of -1 into 255; with len 4, a top byte of 0x80 or
     * more wraps the result negative.
     */
    public static int byte2Int(byte[] data, int nstart, int len)
    {
        int nResult = 0;
        int i = 0;
        for (int nPos = nstart; nPos < nstart + len; nPos++, i++) {
            nResult += (((int) data[nPos]) & 0x0ff) << (i * 8);
        }
        return nResult;
    }

    /**
     * Inverse of byte2Int: stores the low len bytes, lowest first, and drops the higher bits, so
     * 255 with len 2 becomes {-1, 0}.
     */
    public static void writeInt2Byte(byte[] cmd, int data, int nstart, int len)
    {
        int i = 0;
        for (int nPos = nstart; nPos < nstart + len; nPos++, i++) {
            cmd[nPos] = (byte) ( (data >> (i * 8)) & 0xff);
        }
    }

    /**
     * Only the first matching entry sets m_localhostIndex, so a later duplicate has no effect.
     */
    boolean checkLocalhostIp(ArrayList list)
    {
        for (int i = 0; i < list.size(); i++) {
            if (((String) list.get(i)).compareTo(m_localIp) == 0) {
                m_localhostIndex = i;
                return true;
            }
        }
        return false;
    }

    void createServerObject() throws RedundantException
    {
        try {
            m_serverObj = new ServerObject(this);
        }
        catch (IOException ex1) {
            throw new RedundantException("Redundancy: ServerSocket port " + m_port + " bind failed");
        }
    }

    /**
     * Tries the hosts in list order, skipping itself, and keeps the first one that accepts. Every
     * call that does not throw returns 0; a node that already serves and reaches nobody keeps its
     * server and its status.
     */
    public int detectRedundancy() throws RedundantException, IOException
    {
        int nResult = -1;
        ClientObject clientObj = null;
        String ip = "";

        for (int i = 0; i < m_redundantList.size(); i++) { //尝试连接主机列表中的其他主机
            ip = (String) m_redundantList.get(i);
            if (i == m_localhostIndex) //跳过自己
            { continue; }
            clientObj = new ClientObject(this, ip);
            // Blocks through up to CONNECT_TIMEOUT_TIMES attempts; a ClientObject that never
            // connects is never started.
            nResult = clientObj.connect(CONNECT_TIMEOUT_TIMES);
            if (nResult == 0) {
                System.out.println("Redundancy: ClientObject connect to " + ip + " ok");
                break; //成功连上主机
            }
        }
        try {
            if (nResult != 0) { //连接不成功，本机作为服务器
                if (m_serverObj == null) {
                    // A serving node waits with the counter off until a client's keep-alive ack
                    // sets it to 0.
                    timeout = -1;
                    m_redStatus = STATUS_NORMAL;
                    createServerObject(); //建立serverObject服务器
                    m_listener.serverOnlined(); //通知服务器上线
                }
            }
            else if (nResult == 0) {
                // Counting starts at once; keep-alives from the server's ServerWrite, arriving
                // every 5 s, reset it in ClientObject.run.
                timeout = 0;
                m_redStatus = STATUS_NORMAL;
                m_clientObj = clientObj;
                m_listener.serverConnected(m_clientObj.m_sock);
                // The primary has found another node serving and asks it to step down; the echo,
                // handled in ClientObject.run, brings this node online.
                if (m_localhostIndex == 0) {
                	m_listener.prepareSendReleaseRequest();
                	System.out.println("sendReleaseCmd()");
                    sendReleaseCmd(m_clientObj.m_sock.getOutputStream());
                }
            }
            return 0;

        }
        catch (RedundantException ex1) {
            throw ex1;
        }
        catch (IOException ex2) {
            throw ex2;
        }
    }

    /**
     * Snapshot of the sockets this node's server has accepted, or null when it is not serving.
     */
    public ArrayList getClients()
    {
        if (m_serverObj != null) {
            return new ArrayList(m_serverObj.clientList.keySet());
        }
        else {
            return null;
        }
    }

    /**
     * Returns 1 when the port or the attempt count is -1, -1 on an IOException during detection,
     * and 0 once the daemon run loop has started.
     */
    int initialize() throws RedundantException
    {
        if (m_port == -1 || CONNECT_TIMEOUT_TIMES == -1) { //特殊值
            return 1;
        }

        int nResult;
        try {
            nResult = detectRedundancy(); //检测redundant系统，成功则各自设定各自的属性变量
            if (nResult != 0) {
                return nResult;
            }
        }
        catch (RedundantException ex) {
            throw ex;
        }
        catch (IOException ex1) {
            return -1;
        }

        setDaemon(true);
        start(); //超时+1，检测
        return 0;
    }

    public boolean isPrimary()
    {
        return (m_localhostIndex == 0);
    }

    /**
     * Checks the buffer's length, not how many bytes were read, so the caller must have just
     * filled the header.
     */
    boolean isRedundantSystemPackage(byte[] data)
    {
        if (data == null) {
            return false;
        }
        if (data.length < HEADER_LENGTH) {
            return false;
        }
        for (int i = 0; i < HEADER.length; i++) {
            if (data[i] != HEADER[i]) {
                return false;
            }
        }
        return true;
    }

    //reads one whole package, as TCP may join or split them: the header, then the bytes its kind adds
    //(a listener's package dataAdds, a release request or its echo releaseAdds, a keep alive none); -1 at end of stream
    int readPackage(InputStream in, byte[] data, int dataAdds, int releaseAdds) throws IOException
    {
        // readNBytes blocks until the count is read or the stream ends, so a short total means the
        // peer closed partway through a package.
        int size = in.readNBytes(data, 0, HEADER_LENGTH);
        // Server side (4, 0): a keep-alive or release request reads 4 bytes and a listener package
        // reads 8. Client side (2, 2): a release echo or a listener package reads 6.
        int adds = !isRedundantSystemPackage(data) ? dataAdds : byte2Int(data, HEADER.length, 2) == CMD_CHANGE_TO_BACKUP_UNIT ? releaseAdds : 0;
        size += in.readNBytes(data, HEADER_LENGTH, adds);
        return size < HEADER_LENGTH + adds ? -1 : size;
    }

    void makeHeader(int status, byte[] data)
    {
        if (data == null) {
            return;
        }
        if (data.length < HEADER_LENGTH) {
            return;
        }
        // Zeroing clears any trailing status bytes; sendCmdConfirm writes its status after this
        // call.
        Arrays.fill(data, (byte) 0);
        System.arraycopy(HEADER, 0, data, 0, HEADER.length);
        writeInt2Byte(data, status, HEADER.length, 2);
    }

    /**
     * Closes this node's server and client connections and detects again, so the node may come
     * back as a client or as a server. run calls it after a release request; only a
     * RedundantException reaches the caller, and other exceptions are dropped.
     */
    public void restart() throws RedundantException
    {
        m_redStatus = STATUS_NORMAL;
        System.out.println("Redundant system prepare to restart...");
        try {
            if (m_serverObj != null) {
                // Closing the server socket ends its accept loop, which closes every accepted
                // connection.
                m_serverObj.doNormalCloseSocket();
                m_serverObj.join(); // its accept() ends, then the port is free to bind again
                m_serverObj = null;
            }
            if (m_clientObj != null) {
                m_clientObj.doNormalCloseSocket();
                m_clientObj = null;
            }
            if (initialize() < 0) {
                throw new RedundantException("Redundancy System initialize falied: IOException occured, work in single mode");
            }
        }
        catch (RedundantException ex) {
            throw ex;
        }
        catch (Exception ex) {
        }
    }

    /**
     * Each pass handles an expired timeout, then the status set by reader threads, then the
     * primary's rescan, then ages the counters and sleeps. An IOException or RedundantException
     * ends the loop after systemTerminated; an interrupt during sleep ends it silently.
     */
    public void run()
    {
        try
        {
            int period_scan = 0;
            int period_timeout = 100;
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // From 0, the counter passes 10000 only after 101 passes, about ten seconds
                    // without a keep-alive; at -1 it is never aged.
                    if (timeout > 10000) { //主机断线以后的处理程序，即备机作为新的主机情况
                        // Only a non-primary searches again; a primary keeps its role and relies
                        // on the scan below.
                        if (m_localhostIndex != 0) {
                            m_redStatus = STATUS_TIMEOUT; //不是primary的情况下
                        }
                        ClientObject clientObj = m_clientObj; //its reader may clear m_clientObj meanwhile
                        if (clientObj != null) {
                            clientObj.m_sock.close();
                            m_clientObj = null; //释放m_clientObj资源
                        }
                        timeout = -1;
                        // Fires on both sides: for a client that lost its server and for a server
                        // whose client stopped acking.
                        m_listener.clientTimeout();
                    }
                    // ServerRead sets this after it confirms a release; the client list is read
                    // before restart closes the server.
                    if (m_redStatus == STATUS_RESTART) {
                        m_listener.systemRestart(new ArrayList(m_serverObj.clientList.keySet()));
                        restart();
                        m_listener.systemRestarted();
                    }
                    else if (m_redStatus == STATUS_ONLINE) {
                        // ClientObject sets this after the release echo; if a server already
                        // exists, the status stays ONLINE.
                        if (m_serverObj == null) {
                            createServerObject(); //服务器上线
                            m_listener.serverOnlined();
                            m_redStatus = STATUS_NORMAL;
                        }
                    }
                    else if (m_redStatus == STATUS_TIMEOUT) {
                        // Repeats on every pass until a connect succeeds or a server is created,
                        // since only those paths reset the status.
                        detectRedundancy(); //再次找线
                    }
                    else if (m_redStatus == STATUS_NORMAL) {
                        ;
                    }
                    // period_scan grows on every pass, so a primary that has just lost its client
                    // scans at once, then about every 5.1 s (51 passes of 100).
                    if (m_localhostIndex == 0) { //本机是主机
                        if (m_clientObj == null) { //clientObject为空
                            if (period_scan > 5000) {
                                System.out.println("Single primary mode...scanning secondary");
                                period_scan = 0;
                                detectRedundancy();
                            }
                        }
                    }
                    if (timeout != -1) {
                        timeout += period_timeout;
                    }
                    period_scan += period_timeout;
                    Thread.sleep(period_timeout);

                }
                catch (IOException ex) {
                    m_listener.systemTerminated(ex);
                    System.err.println("run() IOException " + ex.toString());
                    break;
                }
                catch (RedundantException ex) {
                    m_listener.systemTerminated(ex);
                    System.err.println("run() RedundantException " + ex.toString());
                    break;
                }
            }
        }
        catch (InterruptedException ex) {
        }
    }

    /**
     * A keep-alive is a bare 4-byte header carrying command 254.
     */
    void sendKeepAlive(OutputStream out) throws IOException
    {
        byte[] data = new byte[HEADER_LENGTH];
        makeHeader(CMD_KEEP_ALIVE, data);
        out.write(data);
        out.flush();
    }

    /**
     * The ack is the same package; ServerRead reads it as an ack because it arrives on the server
     * side.
     */
    void sendKeepAliveAck(OutputStream out) throws IOException
    {
        sendKeepAlive(out);

    }

    /**
     * Sent without status bytes, which matches releaseAdds 0 in ServerRead.
     */
    void sendReleaseCmd(OutputStream out) throws IOException
    {
        byte[] data = new byte[HEADER_LENGTH];
        makeHeader(CMD_CHANGE_TO_BACKUP_UNIT, data);
        out.write(data);
        out.flush();
    }

    /**
     * Accept loop of a serving node: the constructor binds m_port, so a bind failure throws before
     * the thread starts, and each accepted socket goes to its own ServerRead.
     */
    static class ServerObject
            extends Thread
    {
        private final Redundancy_2 redundancy;
        /**
         * Shared with reader threads, which remove their own entries while the accept thread adds
         * new ones.
         */
        Hashtable clientList;
        boolean m_bSvrNorClose;
        ServerSocket m_serverSocket;

        ServerObject(Redundancy_2 redundancy) throws IOException, SecurityException
        {
            this.redundancy = redundancy;
            m_serverSocket = null;
            m_bSvrNorClose = false;
            clientList = new Hashtable();
            m_serverSocket = new ServerSocket(redundancy.m_port);
            start();
        }

        //accept connected socket exception
        void connectedSocketExcept(Socket s)
        {
            if (clientList.containsKey(s)) {
                clientList.remove(s);
            }
        }

        void doNormalCloseSocket()
        {
            m_bSvrNorClose = true;
            try {
                // The close makes the blocked accept() throw, which ends run and closes every
                // accepted connection.
                m_serverSocket.close();
            }
            catch (IOException ex) {
            }
        }

        public void run()
        {
            try
            {
                while (!Thread.currentThread().isInterrupted()) {
                    Socket socket = m_serverSocket.accept();
                    System.out.println("Jnpc server " + socket.getInetAddress().getHostAddress() + " connected");
                    // The listener hears of the socket before its reader starts, so this call
                    // comes before any serverRecv for it.
                    redundancy.m_listener.newConnectionAccepted(socket); //通知有新的连接
                    ServerRead cltObj = new ServerRead(this, socket, this);
                    clientList.put(socket, cltObj); //新的client连接
                }

            }
            catch (IOException ex)
            {
                if (clientList.size() > 0)
                {
                    // Copied first, because each closed reader's finally removes its own entry
                    // while this loop runs.
                    ArrayList clinets = new ArrayList(clientList.values());
                    for (int i = 0; i < clinets.size(); i++) { //释放所有serverObject资源
                        ServerRead cltObj = (ServerRead) clinets.get(i);
                        cltObj.doNormalCloseSocket();
                    }
                    clientList.clear();
                }
            }
        }

        /**
         * Reader for one accepted connection: it answers release requests, takes keep-alive acks
         * as a sign the client is alive and passes other packages on. It owns a ServerWrite that
         * sends keep-alives on the same stream.
         */
        static class ServerRead
                extends Thread
        {
            private final ServerObject serverObject;
            ServerWrite write;
            byte[] recvBuf;
            InputStream in;
            OutputStream out;
            Socket m_sock;
            boolean m_bSvrReadObjNorClose;
            ServerObject m_parent;

            ServerRead(ServerObject serverObject, Socket sock, ServerObject parent)
            {
                this.serverObject = serverObject;
                m_bSvrReadObjNorClose = false;
                recvBuf = new byte[this.serverObject.redundancy.PACKAGE_MAX_SIZE];
                m_sock = sock;
                m_parent = parent;

                try
                {
                    in = m_sock.getInputStream();
                    out = m_sock.getOutputStream();

                    write = new ServerWrite(this);
                }
                catch (Exception ex1)
                {
                }

                setDaemon(true);
                start();
            }

            void doNormalCloseSocket()
            {
                m_bSvrReadObjNorClose = true;
                try
                {
                    m_sock.close();
                }
                catch (IOException ex)
                {
                }
            }

            public void run()
            {
                try
                {
                    while (!Thread.currentThread().isInterrupted())
                    {
                        // Blocks until a full package arrives; on this side a listener package is
                        // always read as exactly 8 bytes.
                        int length = serverObject.redundancy.readPackage(in, recvBuf, 4, 0); //a listener's request adds its port
                        if (length == -1)
                        { //对端关闭连接
                            break;
                        }
                        if (serverObject.redundancy.isRedundantSystemPackage(recvBuf))
                        {
                            int cmd = byte2Int(recvBuf, serverObject.redundancy.HEADER.length, 2);
                            if (cmd == serverObject.redundancy.CMD_CHANGE_TO_BACKUP_UNIT)
                            { //从服务器接收到cmd停机命令
                                System.out.println("Redundancy ServerSocket receive release request!");
                                // The echo is written before the status changes, so the primary
                                // gets it before restart closes this server.
                                sendCmdConfirm(cmd, 0);
                                serverObject.redundancy.m_redStatus = serverObject.redundancy.STATUS_RESTART;
                            }
                            else if (cmd == serverObject.redundancy.CMD_KEEP_ALIVE)
                            { //keepalive
                                System.out.println("Received keep alive ack");
                                // Only acks reset the server-side counter; until the first ack
                                // arrives it stays at -1.
                                serverObject.redundancy.timeout = 0;
                            }
                        }
                        else
                        {
                            // Copies only the bytes read, so the listener gets its own array while
                            // recvBuf is reused.
                            byte[] b = new byte[length];
                            System.arraycopy(recvBuf, 0, b, 0, length);
                            serverObject.redundancy.m_listener.serverRecv(m_sock, b, length);
                        }
                    }
                }
                catch (IOException ex)
                {
                }
                catch (Exception ex)
                {
                }
                finally
                { //the connection ends: its socket, its entry and its keep alive writer go
                    // Runs on end of stream, on read errors and on exceptions from the listener.
                    doNormalCloseSocket();
                    m_parent.connectedSocketExcept(m_sock);
                    write.interrupt();
                }
            }

            /**
             * Writes a 6-byte echo: the header carrying cmd, then status in bytes 4 and 5, low
             * byte first; the client reads it with releaseAdds 2.
             */
            void sendCmdConfirm(int cmd, int status) throws IOException
            {
                byte[] b = new byte[serverObject.redundancy.HEADER_LENGTH + 2];
                serverObject.redundancy.makeHeader(cmd, b);
                writeInt2Byte(b, status, serverObject.redundancy.HEADER_LENGTH, 2);
                out.write(b);
                out.flush();
            }

            /**
             * Sends a keep-alive every 5 s; a write failure or the interrupt from ServerRead's
             * finally ends it.
             */
            static class ServerWrite
                    extends Thread
            {
                private final ServerRead serverRead;

                ServerWrite(ServerRead serverRead)
                {
                    this.serverRead = serverRead;
                    start();
                }

                public void run()
                {
                    try
                    {
                        while (!Thread.currentThread().isInterrupted())
                        {
                            Thread.sleep(5000);
                            serverRead.serverObject.redundancy.sendKeepAlive(serverRead.out);
                        }
                    }
                    catch (IOException ex)
                    {
                    }
                    catch (Exception ex)
                    {
                    }
                }

            }
        }

    }

    /**
     * Connection to a serving node together with its reader thread; it is built unstarted and only
     * a successful connect starts it.
     */
    static class ClientObject
            extends Thread
    {
        private final Redundancy_2 redundancy;
        Socket m_sock;
        InputStream input;
        OutputStream output;
        boolean m_bSocketExcpt;
        boolean m_bClientNorClose;
        String m_strIP;

        ClientObject(Redundancy_2 redundancy, String strIp)
        {
            this.redundancy = redundancy;
            m_sock = null;
            input = null;
            output = null;
            m_bSocketExcpt = false;
            m_bClientNorClose = false;
            m_strIP = strIp;
            setDaemon(true);
        }

        /**
         * Makes up to tryTimes attempts with no delay between them; 0 or fewer means no attempt
         * and a result of -1. The thread starts at most once, because the loop stops as soon as
         * m_sock is set.
         */
        int connect(int tryTimes)
        {
            int i = 0;
            while (i < tryTimes && (m_sock == null))
            {
                try
                {
                    m_sock = new Socket(m_strIP, redundancy.m_port);
                    input = m_sock.getInputStream();
                    output = m_sock.getOutputStream();
                    this.start();
                }
                catch (Exception ex)
                { //IO is broken
                    m_sock = null;
                }
                i++;
            }
            if (m_sock != null)
            {
                return 0;
            }
            else
            {
                return -1;
            }
        }

        void doNormalCloseSocket()
        {
            m_bClientNorClose = true;
            try
            {
                m_sock.close();
            }
            catch (IOException ex)
            {
            }
        }

        /**
         * Reads from the server until end of stream or an IO error; a release echo hands the
         * server role to this node, and a keep-alive is answered at once.
         */
        public void run()
        {
            int nSize = 0;
            byte[] recvBuf = new byte[redundancy.PACKAGE_MAX_SIZE];
            while (!Thread.currentThread().isInterrupted())
            {
                try
                {
                    nSize = redundancy.readPackage(input, recvBuf, 2, 2); //a listener's or a release's echo adds its status
                    if (nSize != -1)
                    {
                        if (redundancy.isRedundantSystemPackage(recvBuf))
                        {
                            int cmd = byte2Int(recvBuf, redundancy.HEADER.length, 2);
                            int status = byte2Int(recvBuf, redundancy.HEADER_LENGTH, 2);
                            if (cmd == redundancy.CMD_CHANGE_TO_BACKUP_UNIT)
                            {
                                System.out.println("Release cmd echo received");
                                // A nonzero status is only reported; the node goes online either
                                // way.
                                if (status != 0)
                                {
                                    System.err.println(
                                            "Working server release failed!  Return code: " + status);
                                }
                                // Clearing m_clientObj keeps run's timeout branch from closing
                                // this socket again, and STATUS_ONLINE makes run create the
                                // server.
                                redundancy.m_clientObj = null;
                                redundancy.m_redStatus = redundancy.STATUS_ONLINE;
                                // The closed socket makes the next read throw, which ends this
                                // loop.
                                doNormalCloseSocket();
                            }
                            else if (cmd == redundancy.CMD_KEEP_ALIVE)
                            { //keep alive
                                // The reset keeps this side's timeout from expiring, and the ack
                                // lets the server reset its own.
                                redundancy.timeout = 0;
                                redundancy.sendKeepAliveAck(output);
                                System.out.println("Send keep alive ack");
                            }
                        }
                        else
                        {
                            byte[] b = new byte[nSize];
                            System.arraycopy(recvBuf, 0, b, 0, nSize);
                            redundancy.m_listener.clientRecv(m_sock, b, nSize);
                        }
                    }
                    else
                    { //对端关闭连接
                        System.err.println("ClientObject: End of stream has been reached");
                        // The counter keeps running from the last keep-alive, so about ten seconds
                        // later run reports clientTimeout and a non-primary starts a new search.
                        redundancy.m_clientObj = null;
                        m_sock.close();
                        break;
                    }
                }
                catch (IOException ex1)
                {
                    break;
                }
            }
        }
    }

}
