/*
 * Evaluates JavaScript expressions through one engine shared by every caller, after rewriting the
 * word operators and/or into && and ||. All evalScript overloads end in the three-argument form,
 * which optionally rewrites the text, binds the given objects under their script names and
 * evaluates. A ScriptException is rewrapped along with the text that failed. Bindings are put on
 * the shared engine, so they stay visible to later evaluations.
 */
package com.mitaren.general;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class JavaScriptEngine{
	 private static ScriptEngineManager factory = new ScriptEngineManager();
	 private static ScriptEngine engine = factory.getEngineByName("JavaScript");
	 public static boolean debug = false;

	 public static Object evalScript(String str) throws Exception{
		 // An array holding one null is the form the guard below reads as having no mappings.
		 return evalScript(str, new ObjectNameMapping[]{null});
	 }

	 public static Object evalScript(String str, ObjectNameMapping...objectArray) throws Exception{
		 return evalScript(str, true, objectArray);
	 }

	 public static Object evalScript(String str, boolean doStrTransform, ObjectNameMapping...objectArray) throws Exception{
		 try{
			 // transform to correct syntax
			 if(doStrTransform) str = transformToCorrectSyntax(str);
			 if(debug)System.out.println(" Eval:  " + str);

			 // check for any variable mappings
			 if(objectArray != null && !(objectArray.length==1 && objectArray[0] == null)){
				for(ObjectNameMapping onn : objectArray){
					engine.put(onn.nameInScript, onn.object);
				}
			 }

			 // eval
			 return engine.eval(str);
		 }catch(ScriptException ex){
			 throw new Exception("Error while evaluating script/expression : " + str, ex);
		 }
	 }

	/**
	 * Transform input to correct syntax for javascript evaluation.
	 * Textual boolean operators (and/or) to javascript style (&amp;&amp;/||).
	 */
	public static String transformToCorrectSyntax(String str){

		// convert textual operators to javascript style syntax
			// and/or

		 str = str.replaceAll(" and ", " && ");
		 // A word changes only when a space or parenthesis bounds it on both sides. So 'a and b'
		 // becomes 'a && b' and '(x)and(y)' becomes '(x)&&(y)', while a name such as 'brand' stays
		 // untouched.
		 str = str.replaceAll("\\)and ", ")&& ");
		 str = str.replaceAll(" and\\(", " &&(");
		 str = str.replaceAll("\\)and\\(", ")&&(");

		 str = str.replaceAll(" or ", " || ");
		 str = str.replaceAll("\\)or ", ")|| ");
		 str = str.replaceAll(" or\\(", " ||(");
		 str = str.replaceAll("\\)or\\(", ")||(");

		return str;
	}

	public static class ObjectNameMapping{
		Object object;
		String nameInScript;
		public ObjectNameMapping(Object obj, String nameInScript){
			object = obj;
			this.nameInScript = nameInScript;
		}
	}

}
