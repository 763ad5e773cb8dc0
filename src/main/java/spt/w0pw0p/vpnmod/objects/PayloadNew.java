package spt.w0pw0p.vpnmod.objects;

public class PayloadNew {
	public String Name;
	public String Proxy;
	public int Port;
	public String Payload;
	public boolean ShowText;
	public String Text;

	@Override
	public String toString() {
		return Name;
	}
}
