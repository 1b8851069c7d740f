package GALRALOR;

//
// Handle a manycore processor
//
public class CPU {
	/**
	 * _apic_id alone is set at its declaration, to -1; this constructor leaves it untouched.
	 */
	public		CPU()
	{
		_socket_id = 0;
		_core_id = 0;
		_logical_id = 1;
		_max_log_count = 1;		// max logical core on the package 
		_max_core_count = 1; 	// max core on the package
	}
	

public	int	    _socket_id;
public	int    	_core_id;
public	int    	_apic_id = -1;
public	int    	_logical_id;
public	int	    _max_log_count;		// max logical core on the package 
public	int    	_max_core_count; 	// max core on the package
}
