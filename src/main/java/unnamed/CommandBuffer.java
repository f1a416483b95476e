package unnamed;

//=============================================================================
//	CommandBuffer — the command that the shown page hands back when a link,
//	a setting or the search field is selected.
//=============================================================================
public final class CommandBuffer {
	//--- Command bytes; one byte past length is read, so it is kept zero ---
	public static byte[]	bytes	= new byte[258];
	/**
	 * Count of command bytes; select() writes a zero at bytes[length], so length stays under 258.
	 */
	public static int	length	= 0;
}
