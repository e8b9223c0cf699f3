/*
 * Maps bracketed emoticon codes to drawable resources and supplies those drawables, one ImageView
 * per icon, to an adapter-backed view. A static block pairs each code in emoticonCodes with the
 * icon at the same index and passes each pair, with the shared emoticonPatterns map, to
 * EmoticonText.addPattern. That block runs once when the class loads, before any adapter instance
 * exists. Instances read only emoticonIcons. The codes and the pattern map are reached through the
 * public static fields.
 */
package com.lo2.messenger;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lo2.helpers.EmoticonText;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class EmoticonAdapter extends BaseAdapter {
	
	/**
	 * Filled only by the static block through EmoticonText.addPattern, and keyed by Pattern with
	 * drawable ids as values. Because it is a HashMap, iterating it does not follow the order of
	 * the arrays.
	 */
	public static final Map<Pattern, Integer> emoticonPatterns = new HashMap<Pattern, Integer>();
    /**
     * Index i here must match index i in emoticonIcons, and both arrays hold 61 entries (0 to 60).
     * If a code is added without an icon, the static loop throws ArrayIndexOutOfBoundsException
     * while the class loads.
     */
    public static String[] emoticonCodes = {"[happy]",         	//0
	      									"[unhappy]",        //1
	      									"[wink]",           //2
	    								    "[super_happy]",    //3
	    								    "[naughty]",        //4
	    								    "[hug]",            //5
	    								    "[kiss]",           //6
	    								    "[in_love]",        //7
	    								    "[thinkingofyou]",  //8
	    								    "[wishyouwerehere]",//9
	    								    "[flirty]",         //10
	    								    "[meh]",            //11
	    								    "[confused]",       //12
	    								    "[disappointed]",   //13
	    								    "[sad]",            //14
	    								    "[cry]",            //15
	    								    "[surprised]",      //16
	    								    "[sarcastic]",      //17
	    								    "[stressed]",       //18
	    								    "[weird]",    		//19	
										    "[duh]",    		//20
										    "[defiant]",		//21
										    "[sorry]",			//22
										    "[furious]",		//23
										    "[surrender]",		//24
										    "[embarassed]",		//25
										    "[sleep]",			//26
										    "[smart]",			//27
										    "[rofl]",			//28
										    "[cool]",			//29
										    "[topsecret]",		//30
										    "[bored]",			//31
										    "[horny]",   		//32
										    "[secret]",			//33
										    "[scared]",			//34
										    "[disgust]",  		//35
										    "[hangover]",		//36
										    "[sick]",			//37
										    "[busy]",			//38
										    "[on_phone]",		//39
										    "[working]",		//40
										    "[traffic]",		//41
										    "[travelling]",	    //42    	
										    "[beach]",			//43
										    "[spa]",			//44
										    "[party_time]",		//45
										    "[dance]",			//46
										    "[drunk]",			//47
										    "[excercise]",		//48
										    "[hungry]",			//49
										    "[cooking]",		//50
										    "[tv]",				//51
										    "[bath]",			//52
										    "[cuddle]",			//53
										    "[romantic]",		//54
										    "[devious]",		//55
										    "[angel]",			//56
										    "[heart]",			//57
										    "[broken_heart]",	//58
										    "[rose]",			//59
										    "[gift]",			//60
	    								    };
	
    /**
     * Parallel to emoticonCodes by index. It is also the adapter's item list: position p shows
     * emoticonIcons[p], and the array's length is what getCount returns.
     */
    private static Integer[] emoticonIcons = {R.drawable.emoticon_happy,         	//0
        									  R.drawable.emoticon_unhappy,        //1
        									  R.drawable.emoticon_wink,				    //2
			        						  R.drawable.emoticon_super_happy,    	//3             
			        						  R.drawable.emoticon_naughty,        	//4
			        						  R.drawable.emoticon_hug,            	//5
			        						  R.drawable.emoticon_kiss,        	//6                
			        						  R.drawable.emoticon_in_love,        	//7
			        						  R.drawable.emoticon_thinking_of_you,	//8
			        						  R.drawable.emoticon_wish_her,			//9
			        						  R.drawable.emoticon_flirty,         	//10        
			        						  R.drawable.emoticon_meh,          	//11	
			        						  R.drawable.emoticon_confused,      	//12
			        						  R.drawable.emoticon_disappointed,		//13	
			        						  R.drawable.emoticon_sad,          	//14		
			        						  R.drawable.emoticon_cry,            	//15        
			        						  R.drawable.emoticon_surprised,    	//16		
			        						  R.drawable.emoticon_sarcastic,      	//17		
			        						  R.drawable.emoticon_stressed,        	//18
											  R.drawable.emoticon_weird,			//19
											  R.drawable.emoticon_duh,				//20
											  R.drawable.emoticon_defiant,			//21
											  R.drawable.emoticon_sorry,			//22
											  R.drawable.emoticon_furious,			//23
											  R.drawable.emoticon_surrender,		//24
											  R.drawable.emoticon_embarassed,		//25
											  R.drawable.emoticon_sleep,			//26
											  R.drawable.emoticon_smart,			//27
											  R.drawable.emoticon_rofl,				//28
											  R.drawable.emoticon_cool,				//29
											  R.drawable.emoticon_top_secret,		//30
											  R.drawable.emoticon_bored,			//31
										   	  R.drawable.emoticon_horny,			//32
											  R.drawable.emoticon_secret,			//33
											  R.drawable.emoticon_scary,			//34
										   	  R.drawable.emoticon_disgust,			//35	
										   	  R.drawable.emoticon_hangover,			//36
											  R.drawable.emoticon_sick,				//37
											  R.drawable.emoticon_busy,				//38
											  R.drawable.emoticon_on_phone,			//39
											  R.drawable.emoticon_blogging,			//40
											  R.drawable.emoticon_traffic,			//41
											  R.drawable.emoticon_travelling,		//42
											  R.drawable.emoticon_beach,			//43
											  R.drawable.emoticon_spa,				//44
											  R.drawable.emoticon_party_time,		//45
											  R.drawable.emoticon_dance,			//46
											  R.drawable.emoticon_drunk,			//47
											  R.drawable.emoticon_excercise,		//48
											  R.drawable.emoticon_hungry,			//49
											  R.drawable.emoticon_cooking,			//50
											  R.drawable.emoticon_tv,				//51
											  R.drawable.emoticon_bath,				//52
											  R.drawable.emoticon_cuddle,			//53
											  R.drawable.emoticon_romantic,			//54
											  R.drawable.emoticon_devious,			//55
											  R.drawable.emoticon_angel,			//56
											  R.drawable.emoticon_heart,			//57
											  R.drawable.emoticon_broken_heart,		//58
											  R.drawable.emoticon_rose,				//59
											  R.drawable.emoticon_gift				//60
			        						  };
    
    /**
     * Used only to create new ImageViews in getView.
     */
    private Context context;

    static {
        // The bound comes from emoticonCodes, so emoticonIcons must be at least as long. Any extra
        // icons would still appear in the adapter but would have no code.
        for (int i = 0; i < emoticonCodes.length; i++) {
        	//attach the images to the short code
        	EmoticonText.addPattern(emoticonPatterns, emoticonCodes[i], emoticonIcons[i]);
        }
    }
	
	/**
	 * Keeps the context only for creating item views. The static pattern map is already filled by
	 * the time any instance is built.
	 */
	public EmoticonAdapter(Context context) {
        this.context = context;
    }

	@Override
	public int getCount() {
		// Gives 61 items, one per icon, however many codes exist.
		return emoticonIcons.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed drawable id, which getView casts back to Integer. A position outside 0
		// to 60 throws.
		return emoticonIcons[position];
	}

	@Override
	public long getItemId(int position) {
		// Integer.hashCode is the int value itself, so each item id equals its drawable resource
		// id. For example, position 0 gets the value of R.drawable.emoticon_happy.
		return emoticonIcons[position].hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EmoticonViewHolder employeeViewHolder;
		
		// A new ImageView and holder are created only when there is no view to reuse. The holder
		// is stored as the view's tag so later calls can fetch it without allocating again.
		if(convertView==null)
        {
			employeeViewHolder = new EmoticonViewHolder();
			employeeViewHolder.imageView = new ImageView(context);
			// The ImageView itself is the item view, with no layout wrapped around it.
			convertView = employeeViewHolder.imageView;
			convertView.setTag(employeeViewHolder);
            
        }
        else
        {
        	// Assumes every recycled view was built by this method, so its tag is an
        	// EmoticonViewHolder.
        	employeeViewHolder = (EmoticonViewHolder) convertView.getTag();
        }
		
		// Set on new and recycled views alike, because a recycled view still shows the icon of its
		// previous position.
		employeeViewHolder.imageView.setImageResource((Integer) getItem(position));
		
		return convertView;
	}

}
