/*
 * Builds the hello request that describes the subscription, the device and the updater to the
 * server. Its values come from the shared UpdateProfile and from ApplicationPDB.getDeviceName. The
 * nesting is hello > session (subscription, update-token, properties, optional capabilities), then
 * handheld > osdata > android-data, then desktop (updater-version, profile-version,
 * operating-system). The bare brace blocks only mirror that element nesting. The hello element
 * carries dry-run but no update-id, and HelloRequest itself never sets xmlPath.
 */
package com.zalnolin.mobl.netUpdate.requests;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.mobl.netUpdate.UpdateProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HelloRequest extends BaseRequest
{
	@Override
	public void _generateXML() throws IOException
	{		

		
		// Most values are read up front, while the brand name, locale, vReader version and
		// capability levels are read from the profile inline as the tags are written.
		String subscription_id_value 			= UpdateProfile.getSharedUpdateProfile()
														.getSubscriptionID();
		String device_software_version			= UpdateProfile.getSharedUpdateProfile()
														.getDeviceSoftwareVersion();
		String update_device_model				= ApplicationPDB.getDeviceName();
		String update_netupdate_version			= UpdateProfile.getSharedUpdateProfile()
														.getNetUpdateVersion();
		int build_number						= UpdateProfile.getSharedUpdateProfile()
														.getBuild_number();
		String update_git_commit_id_value		= UpdateProfile.getSharedUpdateProfile()
														.getGit_commitid();
		String update_model_version_value		= UpdateProfile.getSharedUpdateProfile()
														.getModel_version();
		
		// Unlike the other requests shown, which call writeXMLHead() without an argument, this
		// head names UTF-8 explicitly.
		xmlWriter.writeXMLHead("UTF-8");
		{
			List<String[]> helloAttributes = new ArrayList<String[]>();
			// For example, a brand name of "Reader" gives the value "android Reader".
			helloAttributes.add(new String[]{ "profile-name", 	 "android "+UpdateProfile.getSharedUpdateProfile().getApplicationBrendName()});
			helloAttributes.add(new String[]{ "language", 	 	UpdateProfile.getSharedUpdateProfile().getLocale() });
			helloAttributes.add(DRYRUN_ATTR());
			
			xmlWriter.writeStartTag("hello", helloAttributes);
			{
				xmlWriter.writeStartTag("session");
				{
					List<String[]> subscriptionAttributes = new ArrayList<String[]>();
					subscriptionAttributes.add(new String [] {"id", subscription_id_value});
					// The source value is fixed at "hard".
					subscriptionAttributes.add(new String [] {"source", "hard"});
					
					xmlWriter.writeEmptyTag("subscription", subscriptionAttributes);
					// The token attribute is always the string "5".
					xmlWriter.writeEmptyTag("update-token", new String[] {"token", Integer.toString(5)});
					
					xmlWriter.writeStartTag("properties");
					{
						List<String[]> propertyAttributes = new ArrayList<String[]>();
						propertyAttributes.add(new String[]{"key", "build-number"});
						// The int build number is turned into text, for example 42 gives "42".
						propertyAttributes.add(new String[]{"value", String.valueOf(build_number)});
						xmlWriter.writeEmptyTag("property", propertyAttributes);
						
						// Each property is its own empty element with key and value attributes.
						// The order written is build-number, vreader-version, git-commit-id,
						// mobl-version.
						List<String[]> vReaderPropertyAttributes = new ArrayList<String[]>();
						vReaderPropertyAttributes.add(new String[]{"key", "vreader-version" });
						vReaderPropertyAttributes.add(new String[]{"value",  String.valueOf( UpdateProfile.getSharedUpdateProfile()
								.getvReaderVersion())});
						xmlWriter.writeEmptyTag("property", vReaderPropertyAttributes);
						
						List<String[]> gitCommitIDPropertyAttributes = new ArrayList<String[]>();
						gitCommitIDPropertyAttributes.add(new String[]{"key",  "git-commit-id"});
						gitCommitIDPropertyAttributes.add(new String[]{"value", update_git_commit_id_value});
						xmlWriter.writeEmptyTag("property", gitCommitIDPropertyAttributes);
						
						List<String[]> moblVersionPropertyAttributes = new ArrayList<String[]>();
						moblVersionPropertyAttributes.add(new String[]{"key", "mobl-version"});
						moblVersionPropertyAttributes.add(new String[]{"value",  update_model_version_value});
						xmlWriter.writeEmptyTag("property", moblVersionPropertyAttributes);

					}
					
					xmlWriter.writeCloseTag("properties");
					
					// The capabilities element is written only when at least one level is above
					// zero, and inside it each capability appears only if its own level is above
					// zero, so the element is never empty. For example, NewsOnDemand 2 and
					// jReaderMultiIssueLibrary 0 give a single capability NewsOnDemand with
					// version "2".
					if( (UpdateProfile.getSharedUpdateProfile().getjReaderMultiIssueLibrary() > 0) || (UpdateProfile.getSharedUpdateProfile().getNewsOnDemand() > 0 ) )
					{
						xmlWriter.writeStartTag("capabilities");
						{
							if(UpdateProfile.getSharedUpdateProfile().getNewsOnDemand() > 0)
							{
								List<String[]> capabilityAttributes = new ArrayList<String[]>();
								capabilityAttributes.add(new String[]{"capability", "NewsOnDemand"});
								capabilityAttributes.add(new String[]{"version", String.valueOf( UpdateProfile.getSharedUpdateProfile()
										.getNewsOnDemand() ) });
								
								xmlWriter.writeEmptyTag("capability", capabilityAttributes);
							}
							if(UpdateProfile.getSharedUpdateProfile().getjReaderMultiIssueLibrary() > 0 )
							{
								List<String[]> capabilityAttributes = new ArrayList<String[]>();
								capabilityAttributes.add(new String[]{"capability", "jReaderMultiIssueLibrary"});
								capabilityAttributes.add(new String[]{"version", String.valueOf( UpdateProfile.getSharedUpdateProfile().getjReaderMultiIssueLibrary() )});
								
								xmlWriter.writeEmptyTag("capability", capabilityAttributes);
							}
						}
						
						xmlWriter.writeCloseTag("capabilities");

					}

				}
				xmlWriter.writeCloseTag("session");
				
				xmlWriter.writeStartTag("handheld");
				{
					xmlWriter.writeStartTag("osdata", new String[] {"ostype", "androidos"});
					{
						List<String[]> androidDataAttributes = new ArrayList<String[]>();
						// The unique identifier reuses the subscription id rather than a separate
						// device value.
						androidDataAttributes.add(new String[]{"uniqueIdentifier", subscription_id_value });
						androidDataAttributes.add(new String[]{"systemName",    "Android OS"});
						androidDataAttributes.add(new String[]{"systemVersion",  device_software_version});
						androidDataAttributes.add(new String[]{"model", update_device_model});
						
						xmlWriter.writeEmptyTag("android-data", androidDataAttributes);
					}
					xmlWriter.writeCloseTag("osdata");
				}
				xmlWriter.writeCloseTag("handheld");
				
				xmlWriter.writeStartTag("desktop");
				{
					List<String[]> udpaterVersionAttrs = new ArrayList<String[]>();
					udpaterVersionAttrs.add(new String[]{"version", update_netupdate_version});
					// ignore-server-version carries the same value as version. profile-version
					// below does the same, and both use getNetUpdateVersion.
					udpaterVersionAttrs.add(new String[]{"ignore-server-version", update_netupdate_version});
					xmlWriter.writeEmptyTag("updater-version", udpaterVersionAttrs);
					
					List<String[]> profileVersionAttrs = new ArrayList<String[]>();
					profileVersionAttrs.add(new String[]{"version", UpdateProfile.getSharedUpdateProfile().getNetUpdateVersion()});
					profileVersionAttrs.add(new String[]{"ignore-server-version",  UpdateProfile.getSharedUpdateProfile().getNetUpdateVersion()});
					xmlWriter.writeEmptyTag("profile-version", profileVersionAttrs);
					
					// For example, a device software version of "4.4" gives "Android OS/4.4".
					xmlWriter.writeEmptyTag("operating-system", new String[] {"os", "Android OS/" + device_software_version});
				}
				xmlWriter.writeCloseTag("desktop");
			}
			xmlWriter.writeCloseTag("hello");
		}
	}
}
