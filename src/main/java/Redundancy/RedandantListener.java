package Redundancy;

import java.net.Socket;
import java.util.ArrayList;

public interface RedandantListener
{
    int serverConnected(Socket sock);//客户端连接到对机
    int newConnectionAccepted(Socket sock);//服务端端接受连接

    int clientTimeout();//client 端的心跳时间到
    int clientRecv(Socket sock, byte[] data, int len);//client 端收到主机发过来的数据

    int serverOnlined();//server 端上线

    int serverRecv(Socket sock, byte[] data, int len);//server 收到client发过来的数据

    int systemRestart(ArrayList clients);//系统即将重启
    int systemRestarted();//系统已经重启
    int systemTerminated(Exception e);//系统终止
    int prepareSendReleaseRequest();
}
