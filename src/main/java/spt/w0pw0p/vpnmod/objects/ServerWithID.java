package spt.w0pw0p.vpnmod.objects;

public class ServerWithID {
	public String Name;
	public String DomainOrIP;
	public String Flag;
	public int Category;
	public boolean Torrent;

	@Override
	public String toString() {
		return Name;
	}
}
