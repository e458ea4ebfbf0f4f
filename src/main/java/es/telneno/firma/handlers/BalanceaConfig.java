/*
 * Supplies the Axis client engine configuration. A factory created with a non-null parameter loads
 * the deployment descriptor modulofirma-config.wsdd; otherwise the default factory or the
 * inherited client configuration file is used.
 */
package es.telneno.firma.handlers;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.EngineConfigurationFactory;
import org.apache.axis.configuration.EngineConfigurationFactoryDefault;
import org.apache.axis.configuration.FileProvider;

public class BalanceaConfig extends EngineConfigurationFactoryDefault {

	
	
	private Object param;
	
	 protected  static final String MAPPOINT_CLIENT_CONFIG_FILE = "modulofirma-config.wsdd";
	
	 public static EngineConfigurationFactory newFactory( Object param ) {
		 
		 
		 // With a null parameter the default Axis factory is returned, so every instance made here
		 // has param set.
		 if( param == null )
			 return EngineConfigurationFactoryDefault.newFactory( param );
		 return new BalanceaConfig( param );
	 }
	 
	 protected BalanceaConfig( Object param ) {
		 super();
		 this.param = param;
	 }
	 
	 public EngineConfiguration getClientEngineConfig() {
		 if( this.param != null ) {
			 return new FileProvider(MAPPOINT_CLIENT_CONFIG_FILE );
		 }
		 else {
			 return new FileProvider( clientConfigFile );
		 }
	 } 
	 
	 
}
