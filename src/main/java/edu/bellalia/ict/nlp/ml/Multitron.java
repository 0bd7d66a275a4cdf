/*
 * Implements a multiclass perceptron that keeps one binary perceptron (a Bintron) per class label
 * and predicts the label whose perceptron scores highest. Examples arrive as a label plus feature
 * tokens, and featDict turns each token into an integer ID that all class perceptrons index into.
 * Training classifies each example and, on a mistake, moves the predicted class's weights down and
 * the correct class's weights up. batchTrain runs epochs over the examples that loadFile or
 * addMultiClassTrainExample collected and sums the weights after every epoch. saveModel and
 * loadModel write and read that state as a text table.
 */
package edu.bellalia.ict.nlp.ml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

public class Multitron
{
	/**
	 * Name of the top-scoring class from the latest multiClassScores call; multiClassClassify
	 * reads it back instead of taking a return value, so the two calls share this field.
	 */
	String lastResult = null;
	Boolean shuffle = true;
	public class Bintron {
		Perceptron p = new Perceptron();
		String name = null;
		/**
		 * Slot 0 is filled because feature IDs start at 1, so loadModel's add(featID, ...) appends
		 * the first feature at index 1.
		 */
		Bintron(String name) {
			this.name = name;
			p.weights.add(0f);
		}
		public Perceptron getPerceptron() {return p;}
		public String getName() {return name;}
	}
	
	class Example {
		Vector<Integer> fv = new Vector<Integer>();
		String c = null;
		
		void addFeature(String token) {
			Integer featID = 0;

			// Only labeled examples (c != null) grow the dictionary; for an unlabeled example an
			// unseen token gets a null ID and is dropped, since no class has a weight for it. For
			// example, an unseen token in a training line with numID 5 gets ID 5 and numID becomes
			// 6.
			if ((featID = featDict.get(token)) == null && c != null) {
				featDict.put(token, numID);
				featID = numID;
				allFeat.add(token);
				numID++;
			}
			
			if (featID != null)
			{
				fv.add(featID);
			}
		}
		
		Example(String label, Vector<String> featStrVec) {
			c = label;
			for (String token : featStrVec) {
				addFeature(token);
			}
		}
		
		/**
		 * The first token is the label, and "-" marks an unlabeled example. An empty or blank
		 * string makes nextToken throw, which is why loadFile skips blank lines.
		 */
		Example(String featStr) {
			if (featStr == null) return;
			StringTokenizer st = new StringTokenizer(featStr);

			
			c = st.nextToken();
			if (("" + c).equals("-"))
			{
				c = null;
			} else if (classDict.get(c) == null) {
				addClass(c);
			}

			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				
				addFeature(token);
				
			}
			
		}
	}

	Vector<Example> dataSet = new Vector<Example>();

	Vector<Bintron> classes = new Vector<Bintron>();
	
	Vector<String> allFeat = new Vector<String>();
	HashMap<String, Integer> featDict = new HashMap<String, Integer>();
	HashMap<String, Integer> classDict = new HashMap<String, Integer>();
	int numClasses = 0;
	/**
	 * Next free feature ID; ID 0 is never given to a feature.
	 */
	int numID = 1;
	
	public int getNumClasses()
	{
		return numClasses;
	}
	public HashMap<String, Integer> getClasses()
	{
		return classDict;
	}
	public Vector<Bintron> getClassesObjects()
	{
		return classes;
	}
	public HashMap<String, Integer> getFeaturesDict()
	{
		return featDict;
	}
	public Vector<String> getFeatures()
	{
		return allFeat;
	}
	
	public String getLastResult()
	{
		return lastResult;
	}
	
	public String[] getClassNames()
	{
		String[] allClasses = new String[classes.size()];
		for (int i=0;i<classes.size();i++)
		{
			allClasses[i] = classes.get(i).name;
		}
		return allClasses;
	}
	
	/**
	 * A class ID is its position in classes, assigned in order of first appearance; repeated names
	 * are ignored.
	 */
	public void addClass(String nameStr)
	{
		if (nameStr == null) return;
		if (!classDict.containsKey(nameStr)) {
			classDict.put(nameStr, numClasses);
			classes.add(new Bintron(nameStr));
			numClasses++;
		}
	}
	
	public float[] multiClassScores(Example ex) {
		if (ex == null) return null;
		
		float[] ret = new float[classes.size()];
		
		// Scores are compared with a strict greater-than, so on a tie the class added earliest
		// wins; with no classes lastResult becomes null.
		float maxScore = -Float.MAX_VALUE;
		String maxClass = null;
		
		int i = 0;
		for (Bintron b : classes) {
			float score =  b.p.classify(ex.fv);
			ret[i] = score; 
			
			if (score > maxScore) {
				maxScore = score;
				maxClass = b.name;
			}
			i++;
		}
		lastResult = maxClass;
		return ret;
	}
	
	String multiClassClassify(Example ex) {	
		if (ex == null) return null;
		
		multiClassScores(ex);

		return lastResult;
	}
	
	public String multiClassClassify(String featStr)
	{	
		if (featStr==null) return null;
		// The "- " prefix makes the example unlabeled, so classifying neither adds a class nor
		// registers new features.
		Example ex = new Example("- "+ featStr);
		return multiClassClassify(ex);
	}

	public String multiClassClassify(Vector<String> feats)
	{	
		if (feats==null) return null;
		Example ex = new Example(null, feats);
		return multiClassClassify(ex);
	}
	public float[] multiClassScores(Vector<String> feats)
	{	
		Example ex = new Example(null, feats);
		return multiClassScores(ex);
	}

	
	public void addMultiClassTrainExample(String featStr) {
		if (featStr==null) return;
		dataSet.add(new Example(featStr));			
	}
	
	/**
	 * The features are joined with spaces and re-split, so a feature containing whitespace becomes
	 * several tokens.
	 */
	public void addMultiClassTrainExample(String classStr, Vector<String> features) {
		if (classStr==null) return;
		if (features==null) return;
		String tmpstr = classStr;
		for (String str:features)
		{
			tmpstr += " " + str;
		}
		dataSet.add(new Example(tmpstr));			
	}
	
	public void multiClassTrainExample(String classStr, Vector<String> features)
	{
		if (classStr==null) return;
		if (features==null) return;
		// The class is registered first so that classDict.get(ex.c) finds it during the update.
		addClass(classStr);
		Example ex = new Example(classStr, features);
		multiClassTrainExample(ex);
	}
	
	void multiClassTrainExample(Example ex) {
		if (ex == null) return;
		
		String c = multiClassClassify(ex);
		// For example, with prediction B and gold A, each feature ID in fv lowers B's weight by 1
		// and raises A's by 1; an ID listed twice moves twice. A correct prediction changes
		// nothing.
		if (!c.equals(ex.c)) {
			int predictedClassID = classDict.get(c);
			classes.get(predictedClassID).p.update(ex.fv, -1);
			int correctClassID = classDict.get(ex.c);
			classes.get(correctClassID).p.update(ex.fv, 1);
		}
		
	}
	
	public void loadFile(String fileName) {
		// Only the examples are replaced, so labels and tokens in the file extend the existing
		// dictionaries. On a read error the trace is printed and the lines read so far are kept.
		dataSet.clear();
		try (FileInputStream fstream = new FileInputStream(fileName)) {
			  // Get the object of DataInputStream
			  DataInputStream in = new DataInputStream(fstream);
			  BufferedReader br = new BufferedReader(new InputStreamReader(in));
			  String strLine;
			  // Read File Line By Line
			  while ((strLine = br.readLine()) != null)   {
			      if (strLine.trim().isEmpty()) continue;
			      dataSet.add(new Example(strLine));
			  }
			  // Close the input stream
			  in.close();
			    }catch (Exception e){//Catch exception if any
			  e.printStackTrace();
			  }
	}
	
	public void reinitialize()
	{
		classes.clear();
		
		featDict.clear();
		classDict.clear();
		
		allFeat.clear();
		numID = 1;
		numClasses = 0;

		dataSet.clear();
	}
	public void trainFromFile(String fileName, int numIters) {
		reinitialize();
		loadFile(fileName);
		batchTrain(numIters);
	}
	
	/**
	 * Each class perceptron starts from empty weights, and the examples keep their feature IDs
	 * because the dictionaries are untouched. The final weights are sums over epochs: a weight of
	 * 1 after epoch one and 3 after epoch two is stored as 4. Dividing by numIters would scale
	 * every class equally, so the argmax is the same.
	 */
	public void batchTrain(int numIters)
	{
		Bintron []avgClasses = new Bintron[classes.size()];
		for (int i=0;i<classes.size();i++)
		{
			avgClasses[i] = new Bintron(classes.get(i).name);
		}
		
		for (int q=0; q < 1; q++)
		{
			for (int cnum=0;cnum<classes.size();cnum++)
			{
				classes.get(cnum).p = new Perceptron();
			}
			
			for (int i=0; i < numIters; i++)
			{
				int j=0;
				if (shuffle)
					Collections.shuffle(dataSet);
				for (Example ex : dataSet)
				{
					multiClassTrainExample(ex);
					// Progress goes to stderr every 500 examples.
					if (j%500==0)
						System.err.println(j);
					j++;
				}
				for (int cnum=0;cnum<classes.size();cnum++)
				{
					for (int fnum=0;fnum<classes.get(cnum).p.weights.size(); fnum++)
					{
						// New accumulator slots are null until a weight is added.
						if (avgClasses[cnum].p.weights.size() < classes.get(cnum).p.weights.size())
						{
							//Resize
							avgClasses[cnum].p.weights.setSize(classes.get(cnum).p.weights.size());
						}
						Float currVal1 = avgClasses[cnum].p.weights.get(fnum);
						Float currVal2 = classes.get(cnum).p.weights.get(fnum);
						// Slots where neither vector holds a value stay null, which keeps the
						// vector sparse.
						if (currVal1 == null && currVal2 == null)
							continue;
						if (currVal1 == null) currVal1 = 0f;
						if (currVal2 == null) currVal2 = 0f;
						avgClasses[cnum].p.weights.set(fnum, currVal1 + currVal2);
					}
				}
			}
		}
		
		for (int ii=0;ii<classes.size();ii++)
		{
			classes.get(ii).p = avgClasses[ii].p;
		}
	}
	
	public float classifyFile(String fileName)
	{
		// The file is loaded as labeled data, so its new labels and features are added to the
		// dictionaries. An empty file gives 0/0, which is NaN.
		loadFile(fileName);
		float ret = 0f;
		int corr = 0;
		for (Example ex : dataSet)
		{
			if (("" + ex.c).equals(multiClassClassify(ex)))
				corr++;
		}
		ret = ((float)corr)/dataSet.size();
		return ret;
	}

	/**
	 * Expects the saveModel layout: the first line lists the class names, whose order sets the
	 * class IDs, and each following line holds a feature token and then one weight per class in
	 * that order. New feature IDs are consecutive from 1, so add(featID, ...) appends after slot
	 * 0.
	 */
	public void loadModel(String fileName) {
		reinitialize();
		try (FileInputStream fstream = new FileInputStream(fileName)) {
			  // Get the object of DataInputStream
			  DataInputStream in = new DataInputStream(fstream);
			  BufferedReader br = new BufferedReader(new InputStreamReader(in));
			  String strLine;
			  if ((strLine = br.readLine()) == null)
				  return;
			  //First line is class names
			  StringTokenizer st = new StringTokenizer(strLine);
			  while (st.hasMoreTokens()) {
				  String c = st.nextToken();
				  addClass(c);
			  }
		      // Read File Line By Line
			  while ((strLine = br.readLine()) != null)   {
				  StringTokenizer nst = new StringTokenizer(strLine);
				  String fstr = nst.nextToken();
				  Integer featID = 0;
				  if ((featID = featDict.get(fstr)) == null) {
					featDict.put(fstr, numID);
					allFeat.add(fstr);
					featID = numID;
					numID++;
				  }
				  //add to all bintrones of this features
				  for (Bintron b : classes)
				  {
					  String token = nst.nextToken();
					  b.p.weights.add(featID, Float.parseFloat(token));
				  }
				  
			  }
			  // Close the input stream
			  in.close();
			    }catch (Exception e){//Catch exception if any
			  e.printStackTrace();
			  }
	}
	
	/**
	 * Features are written in allFeat order, which is ID order, each followed by one weight per
	 * class. A weight that is missing or beyond the vector's end is written as 0. Tabs and spaces
	 * both split tokens in loadModel, so the file reads back.
	 */
	public void saveModel(String fileName) {
		try{
			  // Create file 
			FileWriter fstream = new FileWriter(fileName);
			BufferedWriter out = new BufferedWriter(fstream);
			for (Bintron b: classes)
				out.write(b.name + '\t');
			out.write("\n");
			for (String f: allFeat)
			{
				out.write( f + "\t");
				//write feature weights for each bintron
				int featID = featDict.get(f);
				for (Bintron b : classes)
				{	
					Float fval = 0f;
					if (featID>=b.p.weights.size())
					{
						fval = 0f;
					} else {
						fval = b.p.weights.get(featID);
					}
					if (fval==null) fval = 0f;
					out.write(Float.toString(fval) + " ");
				}
				out.write("\n");
			}
			    //Close the output stream
			    out.close();
			    fstream.close();
		    }catch (Exception e){//Catch exception if any
			  e.printStackTrace();
			  }
	}

}
